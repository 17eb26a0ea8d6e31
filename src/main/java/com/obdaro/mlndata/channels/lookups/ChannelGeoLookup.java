/*
 * Declares a lookup that emits the channels found near a latitude and longitude.
 */
package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

public interface ChannelGeoLookup<T extends ContentChannel> {
    public Observable<T> lookupChannelByGeo(double latitude, double longitude);
}
