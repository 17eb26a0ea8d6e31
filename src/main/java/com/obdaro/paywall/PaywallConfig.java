package com.obdaro.paywall;

/**
 * Holds the base configuration for the paywall initialization.
 */
public class PaywallConfig {

    protected boolean enabled;
    protected String service;

    public PaywallConfig() {
        // empty
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getService() {
        return service;
    }
}
