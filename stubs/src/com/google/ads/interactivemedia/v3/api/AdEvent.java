/*
 * Stand-in for the Google IMA SDK (not served): an ad service, so a plain stand-in that never has an ad.
 * See ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    /**
     * Fewer types than the IMA enum, which also has CLICKED, SKIPPED and more.
     */
    enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        PAUSED,
        RESUMED,
        STARTED,
        COMPLETED,
        ALL_ADS_COMPLETED
    }
}
