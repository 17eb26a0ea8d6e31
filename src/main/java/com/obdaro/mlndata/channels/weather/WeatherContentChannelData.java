/*
 * Plain data holder that Gson fills from the channel JSON, read only through its getters.
 * BaseWeatherContentChannel reads it into the channel the app uses.
 */
package com.obdaro.mlndata.channels.weather;

import com.google.gson.annotations.Expose;

/**
 * A weather channel as the discovery service (and the DEFAULT_CHANNELS setting) describe it:
 * {@code {"channelId":"…","name":"…","pushEnabled":true,"feedUrl":"…","latitude":35.6,"longitude":-82.5}}
 */
public class WeatherContentChannelData {
    @Expose
    private String channelId;
    @Expose
    private String name;
    /**
     * When pushEnabled is absent from the JSON it stays false, and absent coordinates stay 0.0,
     * because Gson leaves primitive fields at their defaults for missing keys.
     */
    @Expose
    private boolean pushEnabled;
    @Expose
    private String feedUrl;
    @Expose
    private double latitude;
    @Expose
    private double longitude;

    public String getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
