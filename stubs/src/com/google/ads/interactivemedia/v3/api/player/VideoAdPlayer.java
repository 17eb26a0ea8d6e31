/*
 * Stand-in for the Google IMA SDK (not served): an ad service that fetches the ad tag's VAST and plays
 * its linear ad in the app's player. See ImaSdkFactory for what it does.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The player the app hands to the SDK to play ad media in. The stand-in calls loadAd, playAd and
 * add/removeCallback, and listens for onEnded/onError.
 */
public interface VideoAdPlayer {
    void loadAd(String url);

    void playAd();

    void pauseAd();

    void resumeAd();

    void stopAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();

    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onEnded();

        void onError();
    }
}
