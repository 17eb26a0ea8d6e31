/*
 * Classifies stream items by the optional layout interfaces they implement, and exposes each test
 * both as a static method and as an Rx Func1 that can be passed to filter calls.
 */
package com.obdaro.android.mln.app.ui.stream.util;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.google.common.base.MoreObjects;

import rx.functions.Func1;

public enum StreamDataUtils {
    // intentionally a class of static methods and constants for use with helpers like Guava and Rx
    ;

    /**
     * An item counts as wide only if it implements Spannable and its isWide returns true; any
     * other item, or null, is not wide.
     */
    public static boolean isWide(StreamData data) {
        return data instanceof StreamData.Spannable && ((StreamData.Spannable)data).isWide();
    }
    public static final Func1<StreamData, Boolean> WIDE_FILTER = new Func1<StreamData, Boolean>() {
        @Override
        public Boolean call(StreamData data) {
            return isWide(data);
        }
    };

    public static boolean isFlexible(StreamData data) {
        return data instanceof StreamData.Flexible && ((StreamData.Flexible) data).isFlexible();
    }
    public static final Func1<StreamData, Boolean> FLEXIBLE_FILTER = new Func1<StreamData, Boolean>() {
        @Override
        public Boolean call(StreamData data) {
            return isFlexible(data);
        }
    };

    public static boolean isRemovable(StreamData data) {
        // Unlike the wide and flexible tests, this depends on the interface alone, with no
        // per-item flag.
        return data instanceof StreamData.Removable;
    }
    public static final Func1<StreamData, Boolean> REMOVABLE_FILTER = new Func1<StreamData, Boolean>() {
        @Override
        public Boolean call(StreamData data) {
            return isRemovable(data);
        }
    };

    public static MoreObjects.ToStringHelper toStringHelper(StreamData data) {
        // Returns the helper unfinished, so callers can append their own fields before calling
        // toString.
        return MoreObjects.toStringHelper(data)
                .add("id", data.getId())
                .add("isWide", isWide(data))
                .add("isFlexible", isFlexible(data))
                .add("isRemovable", isRemovable(data))
                ;
    }
}
