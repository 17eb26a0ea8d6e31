/*
 * Per-channel user setting for whether push is requested, created through a Builder and copied
 * into a new Builder when it must change.
 */
package com.obdaro.mlndata.channels.users;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.Expose;

public class UserChannelConfig {
    public static final String TAG = UserChannelConfig.class.getSimpleName();
    /**
     * DEFAULT is built from a fresh Builder, not the no-arg constructor: that constructor reads
     * DEFAULT itself, which is still null while this line runs during class initialization.
     */
    public final static UserChannelConfig DEFAULT = new UserChannelConfig(new Builder());

    @Expose
    boolean userPush;

    public UserChannelConfig() {
        this(DEFAULT.newBuilder());
    }

    public UserChannelConfig(Builder builder) {
        super();
        userPush = builder.userPush;
    }

    public static class Builder {
        private boolean userPush = false;

        public Builder setUserPush(boolean pushRequested) {
            this.userPush = pushRequested;
            return this;
        }

        public UserChannelConfig build() {
            return new UserChannelConfig(this);
        }
    }

    /**
     * Copies this config's value, so a caller can change one setting and build a new config while
     * this one stays as it was.
     */
    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.userPush = this.userPush;
        return builder;
    }

    public boolean isUserPush() {
        return userPush;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userPush", isUserPush())
                .toString();
    }

}
