/*
 * A content channel that also has a latitude and longitude.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.ContentChannel;

public interface WeatherContentChannel extends ContentChannel{
    double getLatitude();
    double getLongitude();
}
