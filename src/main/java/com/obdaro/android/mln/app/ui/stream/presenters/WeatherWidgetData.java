/*
 * Immutable result that pairs the current conditions with the following forecast days. The outer
 * object copies the forecast list into an ImmutableList, and the nested Conditions and Forecast
 * types expose public final fields that renderers read directly. Each toString lists the main
 * values for logging and leaves out the icon urls.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * What the home stream's weather widget shows: the current conditions and the coming days.
 */
public class WeatherWidgetData {
    private final Conditions conditions;
    private final List<Forecast> forecasts;

    public WeatherWidgetData(Conditions conditions, List<Forecast> forecasts) {
        this.conditions = conditions;
        // The copy keeps later changes to the caller's list from reaching this object;
        // ImmutableList.copyOf throws NullPointerException on a null element.
        this.forecasts = ImmutableList.copyOf(forecasts);
    }

    public Conditions getConditions() {
        return conditions;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("conditions", conditions)
                .add("forecasts", forecasts)
                .toString();
    }

    /**
     * high and low are Optional because either may be absent, while temperature is a primitive, so
     * a missing temperature cannot be represented and createWidgetData rejects it before
     * constructing one.
     */
    public static class Conditions {
        public final String condition;
        public final Optional<Integer> high;
        public final Optional<Integer> low;
        /**
         * May be null: createWidgetData turns an empty url into null.
         */
        public final String iconUrl;
        public final int temperature;

        public Conditions(String condition, Optional<Integer> high, Optional<Integer> low, String iconUrl, int temperature) {
            this.condition = condition;
            this.high = high;
            this.low = low;
            this.iconUrl = iconUrl;
            this.temperature = temperature;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("condition", condition)
                    .add("temperature", temperature)
                    .add("high", high.orNull())
                    .add("low", low.orNull())
                    .toString();
        }
    }

    /**
     * One forecast day; createWidgetData sets temperature to the day's high, or to its low when no
     * high is given.
     */
    public static class Forecast {
        public final String dayOfWeek;
        public final int temperature;
        public final String iconUrl;

        public Forecast(String dayOfWeek, int temperature, String iconUrl) {
            this.dayOfWeek = dayOfWeek;
            this.temperature = temperature;
            this.iconUrl = iconUrl;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("dayOfWeek", dayOfWeek)
                    .add("temperature", temperature)
                    .toString();
        }
    }
}
