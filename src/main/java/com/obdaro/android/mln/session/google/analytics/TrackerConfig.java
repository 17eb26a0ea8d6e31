package com.obdaro.android.mln.session.google.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One Google Analytics tracker of a {@link TrackerGroup}: its id and its sampling rate in percent.
 */
public class TrackerConfig {
    public static final double FULL_SAMPLING = 100d;

    @Expose
    @SerializedName("trackerId")
    private String trackerId;

    @Expose
    @SerializedName("samplingRate")
    private double samplingRate = FULL_SAMPLING;

    public TrackerConfig() {
    }

    public TrackerConfig(String trackerId, double samplingRate) {
        this.trackerId = trackerId;
        this.samplingRate = samplingRate;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public double getSamplingRate() {
        return samplingRate;
    }
}
