/*
 * Stand-in for the Google IMA SDK (not served): an ad service, so a plain stand-in with no ad server
 * and no network. See ImaSdkFactory for what it does.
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
