/*
 * Holds the service settings and meter policy for the config reader to fill; the class sets
 * neither field itself, so a missing key leaves its getter returning null.
 */
package com.obdaro.paywall.support.iservices;

import com.obdaro.paywall.PaywallConfig;
import com.obdaro.paywall.meter.MeterPolicy;

/**
 * PAYWALL_CONFIG_OBJECT for service "iservices": {@code {"enabled":true,"service":"iservices",
 * "data":{…ConfigData…},"policy":{"meterPeriodInDays":30,"meterArticleCount":10}}}.
 */
public class IServicesConfig extends PaywallConfig {
    private ConfigData data;
    private MeterPolicy policy;

    public ConfigData getData() {
        return data;
    }

    public MeterPolicy getPolicy() {
        return policy;
    }
}
