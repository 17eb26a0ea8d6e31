package com.obdaro.sentry.data;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The exception interface of a Sentry event. Callers see the values outermost (the thrown
 * exception) first, then its causes; on the wire they are sent oldest first, as Sentry wants.
 */
public class SentryException {
    @SerializedName("values")
    private final List<SentryExceptionValue> values;

    private SentryException(List<SentryExceptionValue> outermostFirst) {
        values = ImmutableList.copyOf(outermostFirst).reverse();
    }

    /**
     * @param outermostFirst the thrown exception first, then what caused it
     */
    public static SentryException ofValues(List<SentryExceptionValue> outermostFirst) {
        return new SentryException(outermostFirst);
    }

    /**
     * @return the values, the thrown exception first
     */
    public List<SentryExceptionValue> getExceptionValues() {
        return Lists.reverse(values);
    }

    /**
     * Groups events by what was thrown and where the app was: the type of each value and, when it
     * has one, its newest in-app frame. Empty when there is nothing to group by.
     */
    public List<String> calculateFingerprint() {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (SentryExceptionValue value : getExceptionValues()) {
            builder.add(value.getModule() == null ? value.getType() : value.getModule() + "." + value.getType());
            List<SentryExceptionValue.Frame> frames = value.getFrames();
            for (int i = frames.size() - 1; i >= 0; i--) {
                SentryExceptionValue.Frame frame = frames.get(i);
                if (frame.isInApp()) {
                    builder.add(frame.getModule() + "." + frame.getFunction());
                    break;
                }
            }
        }
        return builder.build();
    }

    /**
     * @return the newest in-app frame of the thrown exception ("class.method"), else its newest frame,
     * else null
     */
    public String getCulprit() {
        List<SentryExceptionValue> outermostFirst = getExceptionValues();
        if (outermostFirst.isEmpty()) {
            return null;
        }
        List<SentryExceptionValue.Frame> frames = outermostFirst.get(0).getFrames();
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i).isInApp()) {
                return frames.get(i).getModule() + "." + frames.get(i).getFunction();
            }
        }
        return frames.isEmpty() ? null
                : frames.get(frames.size() - 1).getModule() + "." + frames.get(frames.size() - 1).getFunction();
    }
}
