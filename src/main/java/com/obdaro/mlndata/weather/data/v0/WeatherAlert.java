package com.obdaro.mlndata.weather.data.v0;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A weather alert (watch, warning) for a location: {@code {"title":"…","description":"<p>…</p>"}}.
 */
public class WeatherAlert implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose
    private String title;
    @Expose
    private String description;

    public String getTitle() {
        return title;
    }

    /**
     * @return the alert text, as HTML
     */
    public String getDescription() {
        return description;
    }
}
