/*
 * Paywall configuration for this web service, pairing its ConfigData with a meter policy; it is
 * built only through the nested builder.
 */
package com.obdaro.paywall.support.tncms;

import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

public class TownNewsConfig extends PaywallConfig {

    private static final String SERVICE_NAME = "townnews";

    private ConfigData data;
    public MeterPolicy policy;

    private TownNewsConfig(Builder builder) {
        this.data = builder.data;
        this.policy = builder.policy;
        // Sets the inherited service name to the fixed constant and marks the config enabled; the
        // builder cannot change either value.
        service = SERVICE_NAME;
        enabled=true;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public ConfigData getData() {
        return data;
    }

    public MeterPolicy getPolicy() {
        return policy;
    }

    public static final class Builder {
        /**
         * Both fields stay null if never set, since build does no checks.
         */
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

        public TownNewsConfig build() {
            return new TownNewsConfig(this);
        }
    }
}
