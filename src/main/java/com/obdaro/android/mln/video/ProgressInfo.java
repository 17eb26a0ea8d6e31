/*
 * Immutable snapshot of a playback position and duration in milliseconds, built through Builder,
 * with a static formatter that turns milliseconds into clock text.
 */
package com.obdaro.android.mln.video;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Formatter;
import java.util.Locale;

public class ProgressInfo implements Serializable {
    private int positionMs;
    private int durationMs;
    /**
     * One builder and formatter are shared by every stringForTime call; clearing the builder first
     * keeps earlier output from piling up in the result.
     */
    private static final StringBuilder mFormatBuilder = new StringBuilder();
    private static final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    private ProgressInfo(final Builder builder) {
        this.positionMs = Preconditions.checkNotNull(builder.positionMs);
        this.durationMs = Preconditions.checkNotNull(builder.durationMs);
    }

    /**
     * Drops partial seconds and shows hours only when there are any: 3725000 ms is 3725 s, giving
     * "1:02:05", while 65000 ms gives "01:05".
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    public int getPositionMs() {
        return positionMs;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public String getPositionDisplayable() {
        return '-' + stringForTime(positionMs);
    }

    /**
     * Remaining time is duration minus position; duration 90000 and position 30000 give "01:00".
     */
    public String getRemainingTimeDisplayable() {
        return stringForTime(durationMs - positionMs);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int positionMs;
        private int durationMs;

        public Builder withPositionMs(final int positionMs) {
            this.positionMs = positionMs;
            return this;
        }

        public Builder withDurationMs(final int durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder fromPrototype(final ProgressInfo prototype) {
            this.positionMs = prototype.positionMs;
            this.durationMs = prototype.durationMs;
            return this;
        }

        public ProgressInfo build() {
            return new ProgressInfo(this);
        }
    }

    /**
     * A ready-made all-zero value; both display strings format to 00:00, the position one prefixed
     * with '-'.
     */
    public static final ProgressInfo NULL_INSTANCE = ProgressInfo.builder()
            .withDurationMs(0)
            .withPositionMs(0)
            .build();
}
