/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the targeting of an ad request.
 */
package com.garrotor.advert;

import android.location.Location;

public class AdRequest {
    private Location location;
    private String postal;

    public void setLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }
}
