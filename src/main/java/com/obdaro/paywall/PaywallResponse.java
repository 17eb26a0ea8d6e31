/*
 * Extends PaywallStatus with the outcome of a single item access request, built through a Builder
 * that writes the parent builder's protected fields.
 */
package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;
import com.google.common.base.Optional;

/**
 * PaywallStatus with the result of an increase request.
 */
public class PaywallResponse
        extends PaywallStatus {

    private Result requestResult;

    public Result getRequestResult() {
        return requestResult;
    }

    private PaywallResponse(Builder builder) {
        super(builder);
        this.requestResult = builder.requestResult;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder
            extends PaywallStatus.Builder {

        private Result requestResult;

        private Builder() {
        }

        /**
         * The overrides return this subclass's Builder, so chained calls can still reach
         * requestResult and this build; paywallEnabled is not overridden and returns the parent
         * builder type.
         */
        @Override
        public Builder user(Optional<PaywallUser> user) {
            this.user = user;
            return this;
        }

        /**
         * Sets the inherited userAuthorized field under a different method name.
         */
        public Builder authorized(boolean userAuthorized) {
            this.userAuthorized = userAuthorized;
            return this;
        }

        @Override
        public Builder meterStatus(MeterStatus meterStatus) {
            this.meterStatus = meterStatus;
            return this;
        }

        public Builder requestResult(Result result) {
            this.requestResult = result;
            return this;
        }

        @Override
        public PaywallResponse build() {
            return new PaywallResponse(this);
        }
    }

    /**
     * PaywallService picks ALLOWED when the paywall is off, the user is authorized, or the meter
     * allowed without decrementing; ALLOWED_BY_METER when the meter decremented; DENIED_BY_METER
     * when the meter refused.
     */
    public enum Result {
        ALLOWED,
        ALLOWED_BY_METER,
        DENIED_BY_METER
    }
}
