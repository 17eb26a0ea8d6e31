/*
 * Stand-in for Google Play services "common" (not served): the old static availability check.
 * The stand-in device reports Play services as present (ConnectionResult.SUCCESS).
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
