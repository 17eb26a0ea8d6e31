/*
 * Persona targeting does nothing here: it only logs a debug message and leaves the bundle
 * unchanged.
 */
package com.obdaro.android.mln.ads.adapters;

import android.os.Bundle;

import timber.log.Timber;

public class RevealUtils {
    public static void addPersonaTargeting(String revealKey, Bundle targetingInfo) {
        Timber.d("Skipping reveal targeting because flavor did not include reveal support.");
    }
}
