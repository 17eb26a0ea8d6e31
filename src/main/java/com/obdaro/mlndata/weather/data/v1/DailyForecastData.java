package com.obdaro.mlndata.weather.data.v1;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

/**
 * The daily forecast of a channel's location (weather service v1), today first:
 * {@code {"days":[{"dayOfWeek":"Monday","high":62,"low":41,"iconUrl":"http://…/32.png"},…]}}
 * Temperatures are in the units of the request.
 */
public class DailyForecastData {
    @Expose
    private List<Day> days = Collections.emptyList();

    public List<Day> getDays() {
        return days == null ? Collections.<Day>emptyList() : days;
    }

    public static class Day {
        @Expose
        private String dayOfWeek;
        @Expose
        private Integer high;
        @Expose
        private Integer low;
        @Expose
        private String iconUrl;

        public String getDayOfWeek() {
            return dayOfWeek;
        }

        public Integer getHigh() {
            return high;
        }

        public Integer getLow() {
            return low;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
