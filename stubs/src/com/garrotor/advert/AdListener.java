/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the callbacks of a banner request.
 */
package com.garrotor.advert;

public interface AdListener {
    void onAdLoaded(AdResponse response);

    void onNoAdReturned(AdResponse response);

    void onAdPageFinished();

    void onAdError(AdError error);
}
