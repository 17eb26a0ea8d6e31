package com.obdaro.mlndata.utils;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public enum StringUtils {
    ;

    private static final Pattern DIGITS = Pattern.compile("^-?\\d+$");
    /**
     * Epoch values below this are seconds, above it milliseconds (it is 2001-09-09 in ms).
     */
    private static final long MIN_EPOCH_MS = 1000000000000L;

    private static final List<DateTimeFormatter> FORMATS = ImmutableList.of(
            // ISO-8601, e.g. 2016-11-28T10:00:00-05:00 or 2016-11-28T15:00:00Z; UTC when no zone is given
            ISODateTimeFormat.dateTimeParser().withOffsetParsed().withZone(DateTimeZone.UTC),
            // RFC-822 as in RSS pubDate, e.g. Mon, 28 Nov 2016 10:00:00 -0500
            DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss Z").withLocale(Locale.US).withOffsetParsed(),
            DateTimeFormat.forPattern("dd MMM yyyy HH:mm:ss Z").withLocale(Locale.US).withOffsetParsed(),
            // database style, taken as UTC, e.g. 2016-11-28 15:00:00
            DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC)
    );

    /**
     * @return true if the string holds a non-zero integer ("1"), or "true"
     */
    public static boolean testIntegerTruth(String value) {
        boolean result = false;
        if (!Strings.isNullOrEmpty(value)) {
            final String trimmed = value.trim();
            if (DIGITS.matcher(trimmed).matches()) {
                try {
                    result = Long.parseLong(trimmed) != 0;
                } catch (NumberFormatException ignored) {
                    result = true; // a very long run of digits
                }
            } else {
                result = Boolean.parseBoolean(trimmed);
            }
        }
        return result;
    }

    /**
     * Parses a date from ISO-8601, RFC-822, "yyyy-MM-dd HH:mm:ss" (UTC) or an epoch number
     * (seconds or milliseconds).
     *
     * @return the date, absent if the string is empty or not a date
     */
    public static Optional<DateTime> tryParseDateTime(String value) {
        DateTime result = null;
        if (!Strings.isNullOrEmpty(value) && !Strings.isNullOrEmpty(value.trim())) {
            final String trimmed = value.trim();
            if (DIGITS.matcher(trimmed).matches()) {
                try {
                    long epoch = Long.parseLong(trimmed);
                    if (Math.abs(epoch) < MIN_EPOCH_MS) {
                        epoch = epoch * 1000L;
                    }
                    result = new DateTime(epoch, DateTimeZone.UTC);
                } catch (NumberFormatException ignored) {
                    // not a date
                }
            } else {
                for (DateTimeFormatter format : FORMATS) {
                    try {
                        result = format.parseDateTime(trimmed);
                        break;
                    } catch (IllegalArgumentException ignored) {
                        // try the next format
                    }
                }
            }
        }
        return Optional.fromNullable(result);
    }
}
