package com.obdaro.android.mln.app.data;

import android.support.annotation.NonNull;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

public interface CurrentWeatherState {
	/**
	 * A user has explicitly chosen a weather channel to display
	 * @return optional of a channel id
	 */
	Optional<String> getUserActivatedChannelId();

	/**
	 * The weather channel resolved by location.
	 * @return nearest channel to the user
	 */
	Optional<WeatherContentChannel> getResolvedLocationChannel();

	/**
	 * Return the current temperature units for the application
	 */
	@NonNull
	WeatherService.Units getTemperatureUnit();

	WeatherContentChannel getDefaultChannel();

	void activateResolvedLocationChannel();
	void setChannelToActive(@NonNull final WeatherContentChannel channel);
	void setTemperatureUnit(final WeatherService.Units unit);
}
