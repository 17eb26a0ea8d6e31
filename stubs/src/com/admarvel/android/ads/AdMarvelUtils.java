/*
 * Stand-in for the AdMarvel SDK (not served): SDK set-up calls, which an SDK that serves no ads doesn't need.
 */
package com.admarvel.android.ads;

import android.app.Activity;

import java.util.Map;

public class AdMarvelUtils {
    public enum ErrorReason {
        NO_AD_FOUND
    }

    private AdMarvelUtils() {
    }

    public static void initialize(Activity activity, Map<?, String> publisherIds) {
    }

    public static void uninitialize(Activity activity) {
    }
}
