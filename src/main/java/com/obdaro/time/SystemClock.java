/*
 * A singleton Clock backed by System.currentTimeMillis. seconds truncates, so 1999 ms gives 1, and
 * now wraps the same millis in a UTC DateTime; each method reads the system time afresh.
 */
package com.obdaro.time;

import org.joda.time.DateTime;

import java.util.concurrent.TimeUnit;

/**
 * The Clock of the running system (System.currentTimeMillis).
 */
public class SystemClock implements Clock {

    private static final Clock INSTANCE = new SystemClock();

    private SystemClock() {
    }

    public static Clock getInstance() {
        return INSTANCE;
    }

    @Override
    public long timestamp() {
        return System.currentTimeMillis();
    }

    @Override
    public long seconds() {
        return TimeUnit.MILLISECONDS.toSeconds(timestamp());
    }

    @Override
    public DateTime now() {
        return TimeUtils.millisToUtcDateTime(timestamp());
    }
}
