/*
 * Wraps the weather channel data read from JSON in an immutable channel. The constructor checks
 * the id and reads every field once, and the getters only return those values. Equality and the
 * hash code rest on the channel id alone, so two channels with the same id but different names,
 * feeds or coordinates are equal in sets and maps.
 */
package com.obdaro.mlndata.channels.weather;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Serializable;

public class BaseWeatherContentChannel implements WeatherContentChannel, Serializable {
    private static final long serialVersionUID = 1L;

    private final String channelId;
    private final String name;
    private final boolean pushEnabled;
    private final String channelFeed;
    private final double latitude;
    private final double longitude;

    public BaseWeatherContentChannel(WeatherContentChannelData data) {
        Preconditions.checkNotNull(data, "No weather channel data");
        // The id is required because equals and hashCode depend on it. A null or empty id fails
        // here with an IllegalArgumentException instead of a NullPointerException later in
        // hashCode.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(data.getChannelId()), "A weather channel needs an id");
        channelId = data.getChannelId();
        name = data.getName();
        pushEnabled = data.isPushEnabled();
        channelFeed = data.getFeedUrl();
        latitude = data.getLatitude();
        longitude = data.getLongitude();
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    @Override
    public String getChannelFeed() {
        return channelFeed;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared, and instanceof also accepts subclass instances, so a subclass
        // with the same id counts as equal.
        return o instanceof BaseWeatherContentChannel
                && Objects.equal(channelId, ((BaseWeatherContentChannel) o).channelId);
    }

    @Override
    public int hashCode() {
        return channelId.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("channelId", channelId)
                .add("name", name)
                .add("pushEnabled", pushEnabled)
                .toString();
    }
}
