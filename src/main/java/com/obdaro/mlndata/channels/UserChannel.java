package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;

/**
 * A channel the user keeps, by id, with the user's settings for it. This is what a
 * {@link UserChannelStore} saves (as JSON through RxDataUtils.gson():
 * {@code {"channelId":"…","config":{"userPush":true}}}).
 */
public class UserChannel {
    @Expose
    private String channelId;
    @Expose
    private UserChannelConfig config;

    public UserChannel(String channelId, UserChannelConfig config) {
        this.channelId = Preconditions.checkNotNull(channelId);
        this.config = Preconditions.checkNotNull(config);
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * @return the user's settings, the default ones if none were saved
     */
    public UserChannelConfig getConfig() {
        return config == null ? UserChannelConfig.DEFAULT : config;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("channelId", channelId)
                .add("config", config)
                .toString();
    }
}
