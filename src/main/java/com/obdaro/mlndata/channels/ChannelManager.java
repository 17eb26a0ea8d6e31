/*
 * Defines the operations on a set of content channels: reading them in order, fetching each
 * channel's user config, and changing, removing or reordering entries by channel id.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.users.UserChannelConfig;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ChannelManager<T extends ContentChannel>{
    List<T> getAllChannels();
    T getChannel(@NotNull String channelId);
    int getIndexOfChannel(String channelId);
    UserChannelConfig getConfig(@NotNull String channelId);
    boolean isChannelCached(@NotNull String channelId);

    void setChannelConfig(T channel, UserChannelConfig config);
    void removeChannel(String channelId);
    void moveChannel(String channelId, int index);
}
