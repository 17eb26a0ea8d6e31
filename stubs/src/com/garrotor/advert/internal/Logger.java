/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the SDK's logger, writing to Logcat
 * under the tag "VRVSDK" unless a tag is given.
 */
package com.garrotor.advert.internal;

import android.util.Log;

public final class Logger {
    private static final String TAG = "VRVSDK";

    private Logger() {
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logDebug(String message, Throwable throwable) {
        Log.d(TAG, String.valueOf(message), throwable);
    }

    public static void logWarning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void logWarning(String message, Throwable throwable) {
        Log.w(TAG, String.valueOf(message), throwable);
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
