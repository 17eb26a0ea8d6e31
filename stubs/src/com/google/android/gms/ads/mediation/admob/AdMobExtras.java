/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): AdMob extras, a Bundle.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class AdMobExtras implements NetworkExtras {
    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras != null ? new Bundle(extras) : null;
    }

    public Bundle getExtras() {
        return extras;
    }
}
