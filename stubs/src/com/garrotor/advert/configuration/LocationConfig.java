/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the location sampling settings.
 */
package com.garrotor.advert.configuration;

public class LocationConfig {
    public static final long DEFAULT_FOREGROUND_MS = 15 * 60 * 1000L;
    public static final long DEFAULT_BACKGROUND_MS = 60 * 60 * 1000L;
    public static final long DEFAULT_DURATION_MS = 15 * 1000L;

    private final long foregroundMs;
    private final long backgroundMs;
    private final long durationMs;
    private final boolean forceAlternative;

    public LocationConfig() {
        this(DEFAULT_FOREGROUND_MS, DEFAULT_BACKGROUND_MS, DEFAULT_DURATION_MS, false);
    }

    public LocationConfig(long foregroundMs, long backgroundMs, long durationMs, boolean forceAlternative) {
        this.foregroundMs = foregroundMs;
        this.backgroundMs = backgroundMs;
        this.durationMs = durationMs;
        this.forceAlternative = forceAlternative;
    }

    public long getForegroundMs() {
        return foregroundMs;
    }

    public long getBackgroundMs() {
        return backgroundMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public boolean isForceAlternative() {
        return forceAlternative;
    }
}
