/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): what a custom event banner
 * reports back to the SDK.
 */
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
