/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): reports beacon visits to Verve's ad
 * attribution service. The service is not rebuilt: the stand-in only logs the events.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;

import com.garrotor.advert.internal.Logger;

public final class BeaconEventHandler {
    private BeaconEventHandler() {
    }

    public static void reportEnterEvent(Context context, String id, String type) {
        Logger.logDebug("Beacon enter (not reported): " + type + " " + id);
    }

    public static void reportExitEvent(Context context, String id, String type) {
        Logger.logDebug("Beacon exit (not reported): " + type + " " + id);
    }

    public static void reportStartEvent(Context context) {
        Logger.logDebug("Beacon monitoring start (not reported)");
    }

    public static void reportEndEvent(Context context) {
        Logger.logDebug("Beacon monitoring end (not reported)");
    }
}
