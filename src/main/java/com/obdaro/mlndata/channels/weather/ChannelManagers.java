/*
 * Holds a Guava function that narrows a channel manager to the channels whose pushes the user
 * should get. The enum has no constants and serves only to hold static helpers.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

public enum ChannelManagers {
    ;

    /**
     * @return a function listing the channels of a manager that offer push and that the user
     * turned push on for
     */
    public static Function<ChannelManager<? extends ContentChannel>, Iterable<ContentChannel>> toUserPushChannels() {
        return new Function<ChannelManager<? extends ContentChannel>, Iterable<ContentChannel>>() {
            @Override
            public Iterable<ContentChannel> apply(ChannelManager<? extends ContentChannel> manager) {
                final ImmutableList.Builder<ContentChannel> builder = ImmutableList.builder();
                // A channel is kept only when it offers push itself and the manager has a config
                // for its id with user push on. A missing (null) config counts as push off.
                for (ContentChannel channel : manager.getAllChannels()) {
                    final UserChannelConfig config = manager.getConfig(channel.getChannelId());
                    if (channel.isPushEnabled() && config != null && config.isUserPush()) {
                        builder.add(channel);
                    }
                }
                return builder.build();
            }
        };
    }
}
