package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.weather.data.v0.WeatherLocationData;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.data.v1.WeatherServiceConfig;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import okhttp3.HttpUrl;

import rx.Observable;

/**
 * The app's weather service (setting ADVANCED_WEATHER_SERVICE, configured by
 * WEATHER_CONFIG_OBJECT): current conditions and alerts, the daily forecast, and the mobile
 * forecast page of a weather channel.
 */
public class WeatherService {
    public static final String TAG = WeatherService.class.getSimpleName();

    private static final String PARAM_UNITS = "units";
    private static final String PARAM_APP_ID = "appId";
    private static final String PARAM_DAYS = "days";

    private final OkNetwork network;
    private final WeatherServiceConfig config;
    private final String appId;
    private final HttpUrl serviceUrl;

    public WeatherService(OkNetwork network, WeatherServiceConfig config, String appId, String serviceUrl) {
        this.network = Preconditions.checkNotNull(network);
        this.config = Preconditions.checkNotNull(config);
        this.appId = Strings.nullToEmpty(appId);
        this.serviceUrl = HttpUrl.parse(Strings.nullToEmpty(serviceUrl).trim());
        Preconditions.checkArgument(this.serviceUrl != null, "Invalid weather service url %s", serviceUrl);
    }

    /**
     * GET {service}/v0/location/{channelId}?units=us|metric&appId={appId}
     *
     * @return the current conditions and alerts of the channel's location
     */
    public Observable<WeatherLocationData> getLocationData(String channelId, Units units) {
        final HttpUrl url = serviceUrl.newBuilder()
                .addPathSegment("v0")
                .addPathSegment("location")
                .addPathSegment(Preconditions.checkNotNull(channelId))
                .addQueryParameter(PARAM_UNITS, units.getParamValue())
                .addQueryParameter(PARAM_APP_ID, appId)
                .build();
        return network.getUrl(url.toString())
                .compose(RxDataUtils.responseAsType(WeatherLocationData.class));
    }

    /**
     * GET {service}/v1/forecast/daily/{channelId}?units=us|metric&days={days}&appId={appId}
     *
     * @return the daily forecast of the channel's location, today first
     */
    public Observable<DailyForecastData> getDailyForecast(String channelId, Units units) {
        final HttpUrl url = serviceUrl.newBuilder()
                .addPathSegment("v1")
                .addPathSegment("forecast")
                .addPathSegment("daily")
                .addPathSegment(Preconditions.checkNotNull(channelId))
                .addQueryParameter(PARAM_UNITS, units.getParamValue())
                .addQueryParameter(PARAM_DAYS, Integer.toString(config.getForecastDays()))
                .addQueryParameter(PARAM_APP_ID, appId)
                .build();
        return network.getUrl(url.toString())
                .compose(RxDataUtils.responseAsType(DailyForecastData.class));
    }

    /**
     * @return the mobile forecast page of the channel (the configured forecastPageUrl with
     * _CHANNEL_ID_ and _APP_ID_ filled in and units=us|metric added); absent if none is configured
     */
    public Optional<String> getForecastPageUrl(String channelId, Units units) {
        Optional<String> result = Optional.absent();
        final ModifiableURL url = ModifiableURL.parse(config.getForecastPageUrl());
        if (url != null && !Strings.isNullOrEmpty(channelId)) {
            url.replaceFirstMatchingValue("_CHANNEL_ID_", channelId);
            url.replaceFirstMatchingValue("_APP_ID_", appId);
            url.addParam(PARAM_UNITS, units.getParamValue());
            result = Optional.of(url.toString());
        }
        return result;
    }

    public enum Units {
        IMPERIAL("us"),
        METRIC("metric");

        private final String paramValue;

        Units(String paramValue) {
            this.paramValue = paramValue;
        }

        /**
         * @return the value of the "units" parameter of weather requests
         */
        String getParamValue() {
            return paramValue;
        }
    }
}
