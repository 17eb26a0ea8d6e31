package com.obdaro.mlndata.channels;

/**
 * A source of content a user can follow (e.g. the weather of one location), with its own
 * alert feed and push topic.
 */
public interface ContentChannel {
    String getChannelId();

    String getName();

    /**
     * @return true if the channel offers push alerts
     */
    boolean isPushEnabled();

    /**
     * @return the url of the channel's alert feed
     */
    String getChannelFeed();
}
