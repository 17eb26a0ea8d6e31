/*
 * Declares how to turn a JSON string of default channel data into channel objects.
 */
package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

public interface DefaultChannelsExtractor<T extends ContentChannel> {
    public Observable<T> extractChannelsFromDefaultsJson(final String defaultChannelsJson);
}
