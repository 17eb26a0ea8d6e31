/*
 * Stand-in for the Google IMA SDK (not served): an ad service, so a plain stand-in with no ad server
 * and no network. See ImaSdkFactory for what it does.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
