/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): ad event callbacks. The
 * stand-in ad views and loaders only ever call onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
