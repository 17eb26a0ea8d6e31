package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;

/**
 * The WEATHER_CONFIG_OBJECT setting:
 * {@code {"forecastPageUrl":"http://…/forecast?channel=_CHANNEL_ID_&app=_APP_ID_","forecastDays":5}}
 */
public class WeatherServiceConfig {
    private static final int DEFAULT_FORECAST_DAYS = 5;

    /**
     * The mobile forecast page; _CHANNEL_ID_ and _APP_ID_ are filled in, "units" is added.
     */
    @Expose
    private String forecastPageUrl;
    @Expose
    private int forecastDays;

    public String getForecastPageUrl() {
        return forecastPageUrl;
    }

    /**
     * @return the number of days to ask the daily forecast for (5 if not set)
     */
    public int getForecastDays() {
        return forecastDays > 0 ? forecastDays : DEFAULT_FORECAST_DAYS;
    }
}
