/*
 * Holds the settings and meter policy of the two-step login service for the config reader to fill;
 * with no setters, a missing key leaves its getter returning null.
 */
package com.obdaro.paywall.support.pp;

import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

/**
 * PAYWALL_CONFIG_OBJECT for service "pressplus": {@code {"enabled":true,"service":"pressplus",
 * "data":{…ConfigData…},"policy":{"meterPeriodInDays":30,"meterArticleCount":10}}}.
 */
public class PressPlusConfig extends PaywallConfig {
    private ConfigData data;
    private MeterPolicy policy;

    public ConfigData getData() {
        return data;
    }

    public MeterPolicy getPolicy() {
        return policy;
    }
}
