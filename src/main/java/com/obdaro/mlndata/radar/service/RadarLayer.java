package com.obdaro.mlndata.radar.service;

/**
 * The map layers of the weather.com TileServer, by product id.
 */
public enum RadarLayer {
    RADAR("radar"),
    CLOUDS("clouds"),
    FEELS_LIKE("feelsLike"),
    PRECIP_24HR("precip24hr"),
    SAT("sat"),
    SNOW_24HR("snow24hr"),
    TEMP("temp"),
    WINDSPEED("windSpeed"),
    UV("uv"),
    DEWPOINT("dewpoint");

    private final String id;

    RadarLayer(String id) {
        this.id = id;
    }

    /**
     * @return the TileServer product id of the layer
     */
    public String getId() {
        return id;
    }
}
