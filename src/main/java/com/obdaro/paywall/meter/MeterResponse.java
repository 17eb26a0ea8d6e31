package com.obdaro.paywall.meter;

/**
 * The response when meter access is requested
 */
public class MeterResponse {
    private boolean allow;

    // represents whether or not the article count was decremented
    // this is based on if the record was already stored OR
    // if the meter unlimited
    private boolean decremented;
    private MeterStatus status;

    private MeterResponse(Builder builder) {
        allow = builder.allow;
        decremented = builder.decremented;
        status = builder.status;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Whether or not access to the article is permitted
     * 
     * @return true if allowed, false otherwise
     */
    public boolean isAllowed() {
        return allow;
    }

    /**
     * If the article is allowed, whether or not the limit was decremented
     * 
     * @return true if the article was recorded against the limit, false otherwise
     */
    public boolean wasDecremented() {
        return decremented;
    }

    /**
     * Get the status of the meter
     * 
     * @return the meter status
     */
    public MeterStatus getStatus() {
        return status;
    }

    public static final class Builder {
        private boolean allow;
        private boolean decremented;
        private MeterStatus status;

        private Builder() {
        }

        public Builder allow(boolean allow) {
            this.allow = allow;
            return this;
        }

        public Builder decremented(boolean decremented) {
            this.decremented = decremented;
            return this;
        }

        public Builder status(MeterStatus status) {
            this.status = status;
            return this;
        }

        public MeterResponse build() {
            return new MeterResponse(this);
        }
    }
}
