/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the callbacks of an interstitial request.
 */
package com.garrotor.advert;

public interface InterstitialAdListener {
    void onAdReady();

    void onAdFailed();
}
