/*
 * Carries a snapshot of whether the paywall is on, which user is active, whether that user is
 * authorized, and the meter status. Instances come only from a Builder, whose protected fields and
 * constructor let PaywallResponse extend both the status and its builder.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

/**
 * The package object to contain important paywall metering status information.
 */
public class PaywallStatus {
    private boolean paywallEnabled;
    /**
     * Stays null, not absent, when the builder never set a user, as in FailSafePaywall's
     * failed-over status.
     */
    private Optional<PaywallUser> user;
    private boolean userAuthorized;
    private MeterStatus meterStatus;

    /**
     * This is protected to prevent creation of an unsanctioned PaywallStatus object.
     */
    protected PaywallStatus(Builder builder) {
        // Copies the builder's fields once, so later builder calls do not change an already built
        // status.
        this.paywallEnabled = builder.paywallEnabled;
        this.user = builder.user;
        this.userAuthorized = builder.userAuthorized;
        this.meterStatus = builder.meterStatus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The overall paywall enabled/disabled switch.
     */
    public boolean isPaywallEnabled() {
        return paywallEnabled;
    }

    public Optional<PaywallUser> getUser() {
        return user;
    }

    /**
     * Returns whether the user is authorized.
     */
    public boolean isUserAuthorized() {
        // Set separately from user by the builder, so nothing here forces it to match whether a
        // user is present.
        return userAuthorized;
    }

    public MeterStatus getMeterStatus() {
        return meterStatus;
    }

    /**
     * PaywallResponse.Builder's overrides write these protected fields directly.
     */
    public static class Builder {
        protected boolean paywallEnabled;
        protected Optional<PaywallUser> user;
        protected boolean userAuthorized;
        protected MeterStatus meterStatus;

        protected Builder() {
        }

        public Builder paywallEnabled(boolean paywallEnabled) {
            this.paywallEnabled = paywallEnabled;
            return this;
        }

        public Builder user(Optional<PaywallUser> user) {
            this.user = user;
            return this;
        }

        public Builder userAuthorized(boolean userAuthorized) {
            this.userAuthorized = userAuthorized;
            return this;
        }

        public Builder meterStatus(MeterStatus meterStatus) {
            this.meterStatus = meterStatus;
            return this;
        }

        public PaywallStatus build() {
            return new PaywallStatus(this);
        }

    }

}
