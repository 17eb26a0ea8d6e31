/*
 * Holds a map region as latitude and longitude limits plus a viewport width and height. It is
 * assembled through the nested Builder and then frozen: build() copies the builder's six fields
 * into the final fields of a new instance, and the getters only read them back. Nothing is
 * checked, so a field left unset reads as 0 and a minimum may exceed its maximum.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

/**
 * The map's visible region: its corners and its size in dp.
 */
public class WeatherOverlayBounds {
    private final double minLatitude;
    private final double maxLatitude;
    private final double minLongitude;
    private final double maxLongitude;
    private final int viewportWidth;
    private final int viewportHeight;

    /**
     * Copies the builder's current values, so later setter calls on the same builder affect only
     * objects built after them.
     */
    private WeatherOverlayBounds(Builder builder) {
        this.minLatitude = builder.minLatitude;
        this.maxLatitude = builder.maxLatitude;
        this.minLongitude = builder.minLongitude;
        this.maxLongitude = builder.maxLongitude;
        this.viewportWidth = builder.viewportWidth;
        this.viewportHeight = builder.viewportHeight;
    }

    public static Builder builder() {
        return new Builder();
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public int getViewportWidth() {
        return viewportWidth;
    }

    public int getViewportHeight() {
        return viewportHeight;
    }

    /**
     * Mutable and chainable, since each setter returns this. build() may be called any number of
     * times, and each call gives an independent snapshot of the values set so far.
     */
    public static class Builder {
        private double minLatitude;
        private double maxLatitude;
        private double minLongitude;
        private double maxLongitude;
        private int viewportWidth;
        private int viewportHeight;

        public Builder minLatitude(double minLatitude) {
            this.minLatitude = minLatitude;
            return this;
        }

        public Builder maxLatitude(double maxLatitude) {
            this.maxLatitude = maxLatitude;
            return this;
        }

        public Builder minLongitude(double minLongitude) {
            this.minLongitude = minLongitude;
            return this;
        }

        public Builder maxLongitude(double maxLongitude) {
            this.maxLongitude = maxLongitude;
            return this;
        }

        public Builder viewportWidth(int viewportWidth) {
            this.viewportWidth = viewportWidth;
            return this;
        }

        public Builder viewportHeight(int viewportHeight) {
            this.viewportHeight = viewportHeight;
            return this;
        }

        public WeatherOverlayBounds build() {
            return new WeatherOverlayBounds(this);
        }
    }
}
