/*
 * Answers push questions across every channel of a ChannelManager by looking up each channel's
 * user config by id. Channels with no config are skipped, so they count as not opted in.
 */
package com.obdaro.mlndata.channels.utils;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ChannelUtils {
    /**
     * Stops at the first config with push set; a manager with no channels gives false.
     */
    public static <R extends ContentChannel> boolean anyChannelHasPushOptedIn(ChannelManager<R> channelManager) {
        List<UserChannelConfig> allConfigs = getAllUserChannelConfigs(channelManager);
        boolean result = false;
        for (UserChannelConfig config : allConfigs) {
            if (config.isUserPush()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Keeps channel order but can return fewer entries than there are channels, because null
     * configs are dropped.
     */
    public static <R extends ContentChannel> List<UserChannelConfig> getAllUserChannelConfigs(ChannelManager<R> channelManager) {
        ImmutableList.Builder<UserChannelConfig> configBuilder = ImmutableList.builder();
        for (R channel: channelManager.getAllChannels()) {
            UserChannelConfig config = channelManager.getConfig(channel.getChannelId());
            if (config != null) {
                configBuilder.add(config);
            }
        }
        return configBuilder.build();
    }

    /**
     * Returns an immutable snapshot in channel order, so later changes to the manager do not show
     * in it.
     */
    public static <R extends ContentChannel> List<R> getAllUserPushEnabledChannels(ChannelManager<R> manager) {
        return FluentIterable.from(manager.getAllChannels()).filter(filterUserEnabledPush(manager)).toList();
    }

    /**
     * The predicate asks the manager on each apply, so it sees each config as it stands at that
     * moment.
     */
    public static <R extends ContentChannel> Predicate<ContentChannel> filterUserEnabledPush(final ChannelManager<R> manager) {
        return new Predicate<ContentChannel>() {
            @Override
            public boolean apply(ContentChannel input) {
                UserChannelConfig config = manager.getConfig(input.getChannelId());
                return config != null && config.isUserPush();
            }
        };
    }
}
