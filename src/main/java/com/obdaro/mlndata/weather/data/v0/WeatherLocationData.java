/*
 * Holds the v0 weather answer as Gson fills it: an observed block and a list of alerts. The
 * observed block carries the location name, current temperature, high, low, condition and icon
 * url. Every nested type is Serializable with a fixed serialVersionUID, so the whole object graph
 * can be serialized.
 */
package com.obdaro.mlndata.weather.data.v0;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The current weather of a channel's location and its alerts (weather service v0):
 * <pre>
 * {"observed":{"location":{"fullName":"Asheville, NC"},"temperature":58,"high":62,"low":41,
 *              "condition":"Partly Cloudy","iconUrl":"http://…/30.png"},
 *  "alerts":[{"title":"…","description":"…"}]}
 * </pre>
 * Temperatures are in the units of the request.
 */
public class WeatherLocationData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the response has no observed block, so callers must check it before reading.
     */
    @Expose
    private Observed observed;
    /**
     * The initializer covers a response without alerts, and getAlerts covers an explicit null, so
     * callers always get a list to iterate.
     */
    @Expose
    private List<WeatherAlert> alerts = Collections.emptyList();

    public Observed getObserved() {
        return observed;
    }

    public List<WeatherAlert> getAlerts() {
        return alerts == null ? Collections.<WeatherAlert>emptyList() : alerts;
    }

    public static class Observed implements Serializable {
        private static final long serialVersionUID = 1L;

        @Expose
        private Location location;
        /**
         * Wrapper types leave missing numbers null rather than 0, so a missing reading stays
         * distinct from zero degrees.
         */
        @Expose
        private Integer temperature;
        @Expose
        private Integer high;
        @Expose
        private Integer low;
        @Expose
        private String condition;
        @Expose
        private String iconUrl;

        public Location getLocation() {
            return location;
        }

        public Integer getTemperature() {
            return temperature;
        }

        /**
         * @return today's high, null when the day's high has passed
         */
        public Integer getHigh() {
            return high;
        }

        public Integer getLow() {
            return low;
        }

        public String getCondition() {
            return condition;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    /**
     * Only the display name of the location is read from the response.
     */
    public static class Location implements Serializable {
        private static final long serialVersionUID = 1L;

        @Expose
        private String fullName;

        public String getFullName() {
            return fullName;
        }
    }
}
