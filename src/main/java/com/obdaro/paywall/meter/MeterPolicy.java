package com.obdaro.paywall.meter;

/**
 * The Policy for PaywallMeter
 */
public class MeterPolicy {

    public static final MeterPolicy UNLIMITED_POLICY = MeterPolicy.newBuilder()
            .meterArticleCount(-1)
            .meterPeriodInDays(0)
            .build();

    private long meterPeriodInDays;
    private int meterArticleCount;

    private MeterPolicy(Builder builder) {
        meterPeriodInDays = builder.meterPeriodInDays;
        meterArticleCount = builder.meterArticleCount;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The number of days a period lasts, 0 turns the meter off
     * 
     */
    public long getMeterPeriodInDays() {
        return meterPeriodInDays;
    }

    /**
     * The number of articles allowed per period, a negative value means no limit on the count
     * 
     */
    public int getMeterArticleCount() {
        return meterArticleCount;
    }

    public static final class Builder {
        private long meterPeriodInDays;
        private int meterArticleCount;

        private Builder() {
        }

        public Builder meterPeriodInDays(long meterPeriodInDays) {
            this.meterPeriodInDays = meterPeriodInDays;
            return this;
        }

        public Builder meterArticleCount(int meterArticleCount) {
            this.meterArticleCount = meterArticleCount;
            return this;
        }

        public MeterPolicy build() {
            return new MeterPolicy(this);
        }
    }
}
