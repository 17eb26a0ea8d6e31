/*
 * Stand-in for the Google IMA SDK (not served): an ad service, so a plain stand-in with no ad server
 * and no network. See ImaSdkFactory for what it does.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The player the app hands to the SDK to play ad media in. The stand-in has no ad to play, so of
 * these it only registers and unregisters its callback.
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
