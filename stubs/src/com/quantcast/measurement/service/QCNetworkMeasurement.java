/*
 * Stand-in for the Quantcast Android measurement SDK (not served): the static members the app calls.
 * Plain: it keeps whether a session is active and logs the events; nothing is sent anywhere.
 */
package com.quantcast.measurement.service;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public final class QCNetworkMeasurement {
    private static final String TAG = "Quantcast-stand-in";
    private static int sActiveActivities = 0;

    private QCNetworkMeasurement() {
    }

    public static synchronized void activityStart(Activity activity, String apiKey, String networkCode,
                                                  String userIdentifier, String[] appLabels,
                                                  String[] networkLabels, boolean directedAtKids) {
        sActiveActivities++;
        Log.d(TAG, "activityStart " + (activity == null ? null : activity.getClass().getSimpleName())
                + " apiKey=" + apiKey + " network=" + networkCode);
    }

    public static synchronized void activityStop(String[] appLabels, String[] networkLabels) {
        sActiveActivities = Math.max(0, sActiveActivities - 1);
        Log.d(TAG, "activityStop");
    }

    public static synchronized void logEvent(String eventName, String[] appLabels, String[] networkLabels) {
        Log.d(TAG, "logEvent " + eventName + " labels=" + Arrays.toString(appLabels));
    }
}
