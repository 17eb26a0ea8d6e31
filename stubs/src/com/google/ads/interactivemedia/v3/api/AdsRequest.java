/*
 * Stand-in for the Google IMA SDK (not served): an ad service that fetches the ad tag's VAST and plays
 * its linear ad in the app's player. See ImaSdkFactory for what it does.
 */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public interface AdsRequest {
    void setAdTagUrl(String adTagUrl);

    String getAdTagUrl();

    void setAdDisplayContainer(AdDisplayContainer container);

    AdDisplayContainer getAdDisplayContainer();

    void setContentProgressProvider(ContentProgressProvider provider);
}
