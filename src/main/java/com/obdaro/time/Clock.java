package com.obdaro.time;

import org.joda.time.DateTime;

/**
 * Source of the current time, so that time dependent code can be driven by a fake clock.
 */
public interface Clock {

    /**
     * @return the current time in milliseconds since the epoch (UTC)
     */
    long timestamp();

    /**
     * @return the current time in whole seconds since the epoch (UTC)
     */
    long seconds();

    /**
     * @return the current time as a UTC DateTime
     */
    DateTime now();
}
