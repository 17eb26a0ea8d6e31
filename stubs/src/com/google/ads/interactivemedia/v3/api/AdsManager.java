/*
 * Stand-in for the Google IMA SDK (not served): an ad service that fetches the ad tag's VAST and plays
 * its linear ad in the app's player. See ImaSdkFactory for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {
    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    void init();

    void start();

    void destroy();
}
