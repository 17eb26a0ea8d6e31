/*
 * Joins text parts into one description separated by '|', so ("Home", "News", "Top") gives
 * "Home|News|Top"; every overload funnels into the varargs version.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import static com.google.common.base.Preconditions.checkArgument;

public class MLNEventUtils {
    private static final char SEPARATOR = '|';

    public static String buildDescription(String part) {
        return buildDescription(Collections.singletonList(part));
    }

    public static String buildDescription(String beginning, String middle) {
        return buildDescription(ImmutableList.of(beginning, middle));
    }

    public static String buildDescription(String beginning, String middle, String end) {
        return buildDescription(ImmutableList.of(beginning, middle, end));
    }

    public static String buildDescription(List<String> parts) {
        // The array is sized to the list, so toArray fills and returns it; an empty list gives an
        // empty array, which fails the check below.
        String[] arr = new String[parts.size()];
        arr = parts.toArray(arr);
        return buildDescription(arr);
    }

    public static String buildDescription(String... parts) {
        // Null or empty input throws IllegalArgumentException; a null element makes the Joiner
        // throw NullPointerException.
        checkArgument(parts != null && parts.length > 0);
        return Joiner.on(SEPARATOR).join(parts);
    }
}
