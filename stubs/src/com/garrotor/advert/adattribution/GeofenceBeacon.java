/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): a beacon to monitor.
 */
package com.garrotor.advert.adattribution;

public class GeofenceBeacon {
    private final String id;
    private final String guid;
    private final int majorNumber;
    private final int minorNumber;

    public GeofenceBeacon(String id, String guid, int majorNumber, int minorNumber) {
        this.id = id;
        this.guid = guid;
        this.majorNumber = majorNumber;
        this.minorNumber = minorNumber;
    }

    public String getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public int getMajorNumber() {
        return majorNumber;
    }

    public int getMinorNumber() {
        return minorNumber;
    }
}
