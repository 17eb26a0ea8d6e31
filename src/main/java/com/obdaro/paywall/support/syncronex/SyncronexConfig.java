/*
 * Bundles the service settings with a meter policy into one paywall configuration, built through
 * Builder; either value left unset stays null.
 */
package com.obdaro.paywall.support.syncronex;

import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

public class SyncronexConfig extends PaywallConfig {
    private static final String SERVICE_NAME = "syncronex";
    private ConfigData data;

    public MeterPolicy getPolicy() {
        return policy;
    }

    /**
     * Public, so it can be read directly or through getPolicy, and it can be replaced after build.
     */
    public MeterPolicy policy;

    public ConfigData getData() {
        return data;
    }

    private SyncronexConfig(Builder builder) {
        data = builder.data;
        policy = builder.policy;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private ConfigData data;
        private MeterPolicy policy;

        private Builder() {
        }

        public Builder data(ConfigData data) {
            this.data = data;
            return this;
        }

        public Builder policy(MeterPolicy policy) {
            this.policy = policy;
            return this;
        }

        public SyncronexConfig build() {
            return new SyncronexConfig(this);
        }
    }
}
