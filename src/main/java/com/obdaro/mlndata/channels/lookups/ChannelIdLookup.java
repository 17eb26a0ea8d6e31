/*
 * Declares lookup of a single channel by id, together with the checked error an implementation can
 * emit when no channel matches or the lookup fails.
 */
package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

public interface ChannelIdLookup<T extends ContentChannel> {
    public Observable<T> lookupChannelById(String id);

    class ChannelNotFoundError extends Exception {
        public ChannelNotFoundError(String message) {
            super(message);
        }

        public ChannelNotFoundError(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
