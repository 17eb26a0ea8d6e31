/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): told of the locations LocationProxy saves.
 */
package com.garrotor.advert.location;

import android.location.Location;

public interface LocationListener {
    void onLocationUpdated(Location location);
}
