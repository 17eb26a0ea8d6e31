package com.obdaro.paywall.meter;

import com.obdaro.time.Clock;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The PaywallMeter represents the numeric/count limits for using articles To use the meter: Create an
 * instance of the class Pass the policy and a clock dependency to the the initializing constructor call
 * {@link #requestItemAccess(String)} to see if the article can be displayed It is advised to keep a reference
 * to the article to prevent reusing {@link #requestItemAccess(String)} multiple times for the same article
 * 
 */
public class PaywallMeter {
    private final long SECONDS_IN_DAY = 60 * 60 * 24;
    private long lastPeriodStartInSeconds = -1;
    private long createdSeconds = 0;
    private long writeSeconds = 0;// The last time a record was written
    private Map<String, Long> records = Maps.newHashMap();// Map item key->seconds(utc)

    private transient MeterPolicy policy;
    private transient Clock clock;

    @SuppressWarnings("unused")
    private PaywallMeter() {
        // for gson
    }

    /**
     * Create a new instance of the PaywallMeter that uses the given policy to limit access and a clock that
     * generates utc time
     * 
     * @param policy
     *            the policy limiting access
     * @param clock
     *            the source of the current time
     */
    public PaywallMeter(MeterPolicy policy, Clock clock) {
        this.policy = Preconditions.checkNotNull(policy);
        this.clock = Preconditions.checkNotNull(clock);
        long now = clock.seconds();
        writeSeconds = now;
        createdSeconds = now;
    }

    /**
     * See if an item can be displayed the 'itemKey' is an identifier for uniquely identifying the content, a
     * reference to the article, or the article's URI
     * <ul>
     * <li>If the policy allows unlimited access, then the MeterResponse will allow access</li>
     * <li>If the current period has ended, the meter is reset</li>
     * <li>If the articled has already been allowed it may be reloaded</li>
     * <li>If the number of articles recorded is less than the limit, it may be allowed and recorded</li>
     * </ul>
     * 
     * @param itemKey
     *            identifies the resource being requested
     * @return a MeterResponse providing the status of the meter and whether or not it was allowed
     */
    public MeterResponse requestItemAccess(String itemKey) {
        Preconditions.checkNotNull(itemKey);
        // Checking for special value that turns off the meter
        boolean allow;
        boolean alreadyRecorded = false;
        long now = clock.seconds();
        if (policy.getMeterPeriodInDays() == 0) {
            allow = true;
        } else if (policy.getMeterArticleCount() < 0) {
            // no article limit unlimited
            allow = true;
        } else {
            // reset if needed
            if (lastPeriodStartInSeconds == -1) {
                // reset needed
                resetMeter();
            } else if (now >= lastPeriodStartInSeconds + (policy.getMeterPeriodInDays() * SECONDS_IN_DAY)) {
                // reset is needed
                resetMeter();
            }
            // check if we've already allowed this item before allow again
            alreadyRecorded = alreadyRecordedItem(itemKey);
            if (!alreadyRecorded) {
                allow = records.size() < policy.getMeterArticleCount();
            } else {
                allow = true;
            }
        }
        // build the response object
        MeterResponse response;
        if (allow) {
            // if it was a limit with a record or unlimited
            boolean decrement;
            // decrement if not previously recorded AND limited
            if (!alreadyRecorded && policy.getMeterArticleCount() > 0) {
                decrement = true;
            } else {
                decrement = false;
            }
            if (decrement) {
                records.put(itemKey, now);
                writeSeconds = now;
            }

            response = MeterResponse.newBuilder()
                    .allow(true)
                    .decremented(decrement)
                    .status(getStatus())
                    .build();
        } else {
            response = MeterResponse.newBuilder()
                    .allow(false)
                    .decremented(false)
                    .status(getStatus())
                    .build();
        }

        return response;
    }

    /**
     * Check if the key was recorded previously
     * 
     * @param key
     *            The identifier of the content
     * @return true if exists in the record, otherwise false
     */
    public boolean alreadyRecordedItem(String key) {
        return records.containsKey(key);
    }

    /**
     * reset the meters content and period to current period to start at midnight
     */
    public void resetMeter() {
        DateTime resetTo = clock.now().withMillisOfDay(0);
        lastPeriodStartInSeconds = resetTo.getMillis() / 1000;
        writeSeconds = clock.seconds();
        records.clear();
    }

    /**
     * Current records, mapping article key to UTC seconds
     * 
     * @return a Map of identifier and an UTC seconds value that an article was allowed
     */
    public Map<String, Long> getRecords() {
        return records;
    }

    /**
     * The time of the last reset
     * 
     * @return the UTC seconds of the last reset
     */
    public Long getLastPeriodStartSeconds() {
        return lastPeriodStartInSeconds;
    }

    /**
     * Get the current MeterPolicy for this meter
     * 
     * @return the current policy
     */
    public MeterPolicy getPolicy() {
        return policy;
    }

    /**
     * Change the policy for this meter
     * 
     * @param policy
     *            the new policy
     */
    public void setPolicy(MeterPolicy policy) {
        this.policy = Preconditions.checkNotNull(policy);
    }

    /**
     * The time the meter was created
     * 
     * @return the UTC seconds of the creation
     */
    public long getCreateTimeSeconds() {
        return createdSeconds;
    }

    /**
     * The last time the meter stored something
     * 
     * @return the UTC seconds of the last write
     */
    public long getLastWriteTimeSeconds() {
        return writeSeconds;
    }

    /**
     * Pull the status from the current settings
     * 
     * @return a valid MeterStatus
     */
    public MeterStatus getStatus() {
        DateTime lastReset = new DateTime(lastPeriodStartInSeconds * 1000, DateTimeZone.UTC);
        DateTime reset = lastReset.plusDays((int) policy.getMeterPeriodInDays());
        return MeterStatus.newBuilder()
                .limit(policy.getMeterArticleCount())
                .count(records.size())
                .reset(reset)
                .build();
    }

    public void attachToClock(Clock clock) {
        this.clock = clock;
    }
}
