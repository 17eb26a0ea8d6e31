/*
 * Snapshot of meter usage: a limit, a count and the next reset time, made only through the nested
 * builder and unchangeable afterward.
 */
package com.obdaro.paywall.meter;

import org.joda.time.DateTime;

/**
 * The status values of the current meter
 */
public class MeterStatus {
    private int limit;
    private int count;
    private DateTime reset;

    private MeterStatus(Builder builder) {
        limit = builder.limit;
        count = builder.count;
        reset = builder.reset;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The limit of articles
     */
    public int getLimit() {
        return limit;
    }

    /**
     * The count of recorded articles
     */
    public int getCount() {
        return count;
    }

    /**
     * The date of the next reset
     */
    public DateTime getReset() {
        return reset;
    }

    /**
     * Unset fields default to 0 for limit and count and to null for reset; build does no
     * validation, so a count above the limit, or the zero limit used by the always-error and
     * always-timeout paywalls, is accepted.
     */
    public static final class Builder {
        private int limit;
        private int count;
        private DateTime reset;

        private Builder() {
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder reset(DateTime reset) {
            this.reset = reset;
            return this;
        }

        public MeterStatus build() {
            return new MeterStatus(this);
        }
    }
}
