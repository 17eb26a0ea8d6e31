/*
 * Value object for the outcome of a login attempt, holding a status, a message and an optional
 * user. Instances are made only through the nested builder, whose values are read into the object
 * when build is called, so later changes to the builder do not affect objects already built.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;

public class PaywallAuthData implements PaywallAuthorization {

    private PaywallAuthorization.Status status;
    private String message;
    private Optional<PaywallUser> userOptional;

    private PaywallAuthData(Builder builder) {
        status = builder.status;
        message = builder.message;
        userOptional = builder.userOptional;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public PaywallAuthorization.Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Optional<PaywallUser> getUser() {
        return userOptional;
    }

    /**
     * Unset status and message stay null, while the user defaults to absent, so getUser returns
     * null only if userOptional was given null.
     */
    public static final class Builder {
        private PaywallAuthorization.Status status;
        private String message;
        private Optional<PaywallUser> userOptional = Optional.<PaywallUser> absent();

        private Builder() {
        }

        public Builder status(PaywallAuthorization.Status status) {
            this.status = status;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder userOptional(Optional<PaywallUser> userOptional) {
            this.userOptional = userOptional;
            return this;
        }

        public PaywallAuthData build() {
            return new PaywallAuthData(this);
        }
    }
}
