/*
 * Stand-in for the Google IMA SDK (not served): an ad service that fetches the ad tag's VAST and plays
 * its linear ad in the app's player. See ImaSdkFactory for what it does.
 */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1L, -1L);

    private final float currentTime;
    private final float duration;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTime = currentTimeMs / 1000f;
        this.duration = durationMs / 1000f;
    }

    /** Seconds. */
    public float getDuration() {
        return duration;
    }
}
