package com.obdaro.paywall.support;

import com.google.gson.annotations.SerializedName;

/**
 * Configuration shared by the subscription services ("data" of PAYWALL_CONFIG_OBJECT):
 * how long a successful login stays valid, {@code "loginValidDurationDays"} (30 days when not set;
 * a negative value never expires).
 */
public abstract class ServiceConfigData {
    private static final int DEFAULT_LOGIN_VALID_DURATION_DAYS = 30;

    @SerializedName("loginValidDurationDays")
    private Integer loginValidDurationDays;

    protected ServiceConfigData(int loginValidDurationDays) {
        this.loginValidDurationDays = loginValidDurationDays;
    }

    public int getLoginValidDurationDays() {
        return loginValidDurationDays == null ? DEFAULT_LOGIN_VALID_DURATION_DAYS : loginValidDurationDays;
    }
}
