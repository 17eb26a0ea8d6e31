/*
 * Keeps the user's chosen weather channel and temperature unit in memory and mirrors every change
 * into SharedPreferences, so a new instance built from the same preferences starts with the last
 * saved choices. The constructor reads both keys once, and after that the getters only read the
 * fields. An absent user channel id means the location channel should be used, and
 * activateResolvedLocationChannel returns to that state by clearing both the field and the stored
 * key. Each setter first updates its field and then saves with apply().
 */
package com.obdaro.android.mln.app.data;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class ApplicationWeatherState implements CurrentWeatherState {
	public static final String TAG = ApplicationWeatherState.class.getSimpleName();
	private static final String PREFS_CURRENT_CHANNEL=TAG+".PREFS_CURRENT_CHANNEL";
	private static final String PREFS_TEMPERATURE_UNITS=TAG+".PREFS_TEMPERATURE_UNITS";
	private final SharedPreferences prefs;
	private Optional<String> activeChannelId = Optional.absent();
	/**
	 * Supplied by the caller and may be absent, for example when no nearby channel is known.
	 */
	private Optional<WeatherContentChannel> resolvedLocationChannel;
	private WeatherService.Units units;
	private WeatherContentChannel defaultWxChannel;


	public ApplicationWeatherState(final SharedPreferences prefs,
								   final Optional<WeatherContentChannel> nearbyChannel,
								   @NonNull final WeatherContentChannel defaultWxChannel) {
		this.prefs = prefs;
		// A missing key gives null here, which becomes absent, so a first launch starts with no
		// user-selected channel.
		this.activeChannelId = Optional.fromNullable(prefs.getString(PREFS_CURRENT_CHANNEL, null));
		this.resolvedLocationChannel = nearbyChannel;
		this.defaultWxChannel = Preconditions.checkNotNull(defaultWxChannel, "Default weather channel cannot be null");
		// Falls back to IMPERIAL when no unit has been saved yet. valueOf needs the stored text to
		// match a constant name exactly.
		final String unitString = prefs.getString(PREFS_TEMPERATURE_UNITS, WeatherService.Units.IMPERIAL.name());
		this.units = WeatherService.Units.valueOf(unitString);
	}

	@Override
	public Optional<String> getUserActivatedChannelId() {
		return activeChannelId;
	}

	@Nullable
	@Override
	public Optional<WeatherContentChannel> getResolvedLocationChannel() {
		return resolvedLocationChannel;
	}

	@NonNull
	@Override
	public WeatherService.Units getTemperatureUnit() {
		return units;
	}

	@Override
	public WeatherContentChannel getDefaultChannel() {
		return defaultWxChannel;
	}

	@Override
	public void activateResolvedLocationChannel() {
		this.activeChannelId = Optional.absent();
		// The key is removed as well as the field, so the next instance built from these
		// preferences also reads absent.
		this.prefs.edit().remove(PREFS_CURRENT_CHANNEL).apply();
	}

	@Override
	public void setChannelToActive(@NonNull final WeatherContentChannel channel) {
		activeChannelId = Optional.of(channel.getChannelId());
		// The id is stored, not the channel, so later reads get back only the id.
		prefs.edit().putString(PREFS_CURRENT_CHANNEL, channel.getChannelId()).apply();
	}

	@Override
	public void setTemperatureUnit(final WeatherService.Units unit) {
		this.units = unit;
		prefs.edit().putString(PREFS_TEMPERATURE_UNITS, unit.toString()).apply();
	}
}
