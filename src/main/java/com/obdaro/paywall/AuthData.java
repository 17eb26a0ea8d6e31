/*
 * Holds a user's authorization flag and a start time in epoch milliseconds, built through a
 * private Builder or the createAuthAt shortcut. isValidNow measures validity as a whole number of
 * standard days counted from that start time and takes the current time from the given Clock.
 */
package com.obdaro.paywall;

import com.obdaro.time.Clock;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class AuthData {

    private boolean authorized;
    /**
     * Gson reads and writes this field under the JSON key startdate, as epoch milliseconds.
     */
    @SerializedName ("startdate")
    private long startDateMillis;

    private AuthData (Builder builder) {
        this.authorized = builder.authorized;
        this.startDateMillis = builder.startDate;
    }

    public static Builder
    builder () {
        return new Builder();
    }

    public boolean isAuthorized () {
        return authorized;
    }

    public DateTime getStartDate () {
        // Reads the stored milliseconds in UTC, so the date fields do not depend on the device
        // time zone.
        return new DateTime(startDateMillis, DateTimeZone.UTC);
    }

    public long getStartTimeMillis () {
        return startDateMillis;
    }

    /**
     * The bound is inclusive: with start 0 and 1 day, the data is valid up to and including now =
     * 86,400,000 ms and invalid one millisecond later; the authorized flag is not consulted.
     */
    public boolean isValidNow(final Clock clock, final int validDurationInDays) {
        long now = clock.timestamp();
        long start = startDateMillis;
        Duration validDuration = Duration.standardDays(validDurationInDays);
        return now <= start + validDuration.getMillis();
    }

    /**
     * Always marks the result as authorized.
     */
    public static AuthData createAuthAt (final long startTimeInMillis) {
        return builder()
                .authorized(true)
                .startDateMillis(startTimeInMillis)
                .build();
    }

    /**
     *-------------------------------------------------
     * Builder
     *-------------------------------------------------
     */
    @SuppressWarnings ("ClassHasNoToStringMethod")
    public static final class Builder {

        private boolean authorized;
        private long startDate;

        private Builder() {
        }

        public Builder authorized(boolean authorized) {
            this.authorized = authorized;
            return this;
        }

        public Builder startDateMillis(long startDate) {
            this.startDate = startDate;
            return this;
        }

        public AuthData build() {
            return new AuthData(this);
        }
    }
}
