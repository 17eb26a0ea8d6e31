/*
 * Stand-in for the Google IMA SDK (not served): an ad service, so a plain stand-in that never has an ad.
 * See ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public interface AdDisplayContainer {
    void setPlayer(VideoAdPlayer player);

    void setAdContainer(ViewGroup container);
}
