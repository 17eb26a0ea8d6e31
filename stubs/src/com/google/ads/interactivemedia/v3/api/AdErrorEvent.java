/*
 * Stand-in for the Google IMA SDK (not served): an ad service, so a plain stand-in that never has an ad.
 * See ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
