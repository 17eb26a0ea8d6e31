/*
 * Weather entry, always wide. Its id comes only from the target channel id and units, with a fixed
 * fallback when both are absent or empty. The weather URI is not part of the id, so entries with
 * the same channel and units share an id. A channel and a forecast can be stored on the entry and
 * read back later; both may be null.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Strings;

/**
 * Contains the {@link MlnUri} used to fetch weather data, plus an optional target channel id
 * and an optional {@link #targetUnits} override.
 */
public class WeatherStreamData implements StreamData, StreamData.Spannable
{
  public static final String TAG = WeatherStreamData.class.getSimpleName();
  /**
   * Fallback id used when neither a channel id nor units add any text.
   */
  private static final String CURRENT_WEATHER_CHANNEL_ID = TAG + ".CURRENT_WEATHER_CHANNEL_ID:";
  @Nullable
  public final MlnUri weatherUri;
  @Nullable
  public final String targetChannelId;
  @Nullable
  public final WeatherService.Units targetUnits;
  private final String dataId;
  @Nullable
  private WeatherContentChannel channel;
  @Nullable
  private DailyForecastData forecastData;

  public WeatherStreamData(MlnUri weatherUri, @Nullable String channelId, @Nullable WeatherService.Units units)
  {
    this.weatherUri = weatherUri;
    targetChannelId = channelId;
    targetUnits = units;
    // Must run after the fields are set, because createId reads targetChannelId and targetUnits.
    dataId = createId();
  }

  @Override
  public String getId()
  {
    return dataId;
  }

  @Override
  public boolean isWide()
  {
    return true;
  }

  public void saveChannel(@Nullable WeatherContentChannel channel)
  {
    this.channel = channel;
  }

  @Nullable
  public WeatherContentChannel getSavedChannel()
  {
    return channel;
  }

  public void saveForecastData(@Nullable DailyForecastData forecastData)
  {
    this.forecastData = forecastData;
  }

  @Nullable
  public DailyForecastData getSavedForecastData()
  {
    return forecastData;
  }

  /**
   * Example: channel id "x" with null units gives "x". A null channel and null units give the
   * fallback, and so does an empty channel id with null units. Units are appended through their
   * string form.
   */
  private String createId()
  {
    final StringBuilder idBuilder = new StringBuilder();
    if (targetChannelId != null) {
      idBuilder.append(targetChannelId);
    }
    if (targetUnits != null) {
      idBuilder.append(targetUnits);
    }
    String id = idBuilder.toString();
    // Covers an empty channel id as well as both parts being null.
    if (Strings.isNullOrEmpty(id)) {
      id = CURRENT_WEATHER_CHANNEL_ID;
    }
    return id;
  }
}
