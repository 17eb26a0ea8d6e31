/*
 * Stand-in for the AdMarvel SDK (not served): SDK set-up calls that only track whether it is initialized.
 */
package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

public class AdMarvelUtils {
    public enum ErrorReason {
        SITE_ID_OR_PARTNER_ID_NOT_PRESENT,
        NETWORK_CONNECTIVITY_ERROR,
        NO_AD_FOUND,
        INTERNAL_ERROR
    }

    private static volatile boolean initialized;

    private AdMarvelUtils() {
    }

    public static void initialize(Activity activity, Map<?, String> publisherIds) {
        initialized = true;
    }

    public static void uninitialize(Activity activity) {
        initialized = false;
    }
}
