/*
 * Holds the settings and meter policy of the token-based service for the config reader to fill;
 * with no setters here, a missing key leaves its getter returning null.
 */
package com.obdaro.paywall.support.mpp;

import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

/**
 * PAYWALL_CONFIG_OBJECT for service "mpp": {@code {"enabled":true,"service":"mpp",
 * "data":{…ConfigData…},"policy":{"meterPeriodInDays":30,"meterArticleCount":10}}}.
 */
public class MPPConfig extends PaywallConfig {
    private ConfigData data;
    private MeterPolicy policy;

    public ConfigData getData() {
        return data;
    }

    public MeterPolicy getPolicy() {
        return policy;
    }
}
