/*
 * An enum with no constants serves as a non-instantiable holder for a UTC DateTime helper.
 */
package com.obdaro.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public enum TimeUtils {
    ;

    public static DateTime millisToUtcDateTime(long millis) {
        return new DateTime(millis, DateTimeZone.UTC);
    }
}
