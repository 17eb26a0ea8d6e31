/*
 * Declares a lookup that emits the channels matching a search name.
 */
package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

public interface ChannelNameLookup<T extends ContentChannel> {
    public Observable<T> lookupChannelByName(String name);
}
