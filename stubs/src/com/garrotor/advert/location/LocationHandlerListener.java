/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): told of the locations a
 * LocationHandler samples.
 */
package com.garrotor.advert.location;

import android.location.Location;

interface LocationHandlerListener {
    void onLocationUpdated(Location location, boolean isFinal, LocationHandler.LocationHandlerType sender);
}
