/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the targeting of an ad request.
 */
package com.garrotor.advert;

import android.location.Location;

public class AdRequest {
    public void setLocation(Location location) {
    }

    public void setPostal(String postal) {
    }
}
