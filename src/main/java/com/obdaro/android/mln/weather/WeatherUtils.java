package com.obdaro.android.mln.weather;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

public class WeatherUtils {

  /**
   * Determines which content channel to use to retrieve weather data  based on:
   * - If a user selects a new channel, that takes priority
   * - Use the resolved location channel
   * - Use the default channel
   *
   * @param currentWeatherState The information about what the weather should show
   * @param mChannelManager The manager of channels
   * @return which channel should be used look up weather with
   */
  public static WeatherContentChannel resolveWeatherContentChannel(CurrentWeatherState currentWeatherState, ChannelManager<WeatherContentChannel> mChannelManager) {
    WeatherContentChannel channel;
    if (currentWeatherState.getUserActivatedChannelId().isPresent()) {
      channel = mChannelManager.getChannel(currentWeatherState.getUserActivatedChannelId().get());
    } else if (currentWeatherState.getResolvedLocationChannel().isPresent()) {
      channel = currentWeatherState.getResolvedLocationChannel().get();
    } else {
      channel = currentWeatherState.getDefaultChannel();
    }
    return channel;
  }

  /**
   * Finds what weather is used to choose what weather its based on what the user has currently selected,
   * or automatically selected with location-based channels
   * @param currentWeatherState Holds all the weather data for picking the channel used to supply weather data
   * @return The ID of the weather content channel used
   */
  public static String resolveWeatherChannelId(CurrentWeatherState currentWeatherState) {
    String channelId = currentWeatherState.getDefaultChannel().getChannelId();
    if (currentWeatherState.getUserActivatedChannelId().isPresent()) {
      channelId = currentWeatherState.getUserActivatedChannelId().get();
    } else if (currentWeatherState.getResolvedLocationChannel().isPresent()) {
      channelId = currentWeatherState.getResolvedLocationChannel().get().getChannelId();
    }
    return channelId;
  }
}
