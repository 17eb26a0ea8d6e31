package com.obdaro.mlndata.channels;

import rx.functions.Func1;

public enum ContentChannels {
    ;

    public static final Func1<ContentChannel, String> TO_FEED_URL = new Func1<ContentChannel, String>() {
        @Override
        public String call(ContentChannel contentChannel) {
            return contentChannel.getChannelFeed();
        }
    };

    /**
     * @return a filter that keeps the channels whose push support is the given state
     */
    public static <T extends ContentChannel> Func1<T, Boolean> filterByPushState(final boolean pushEnabled) {
        return new Func1<T, Boolean>() {
            @Override
            public Boolean call(T channel) {
                return channel.isPushEnabled() == pushEnabled;
            }
        };
    }
}
