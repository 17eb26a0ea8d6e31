/*
 * Holds one exception for Sentry's exception interface (type, message, package and frames),
 * serialized by Gson. An empty frame list is stored as a null stacktrace, which Gson omits under
 * its default settings. getFrames maps that null back to an empty list, so callers always get a
 * list.
 */
package com.obdaro.sentry.data;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One exception of a Sentry event's exception interface: its type (the simple class name), its
 * module (the package), its value (the message) and its stack trace, oldest frame first as Sentry
 * wants it.
 */
public class SentryExceptionValue {
    @SerializedName("type")
    private final String type;
    @SerializedName("value")
    private final String value;
    @SerializedName("module")
    private final String module;
    @SerializedName("stacktrace")
    private final Stacktrace stacktrace;

    public SentryExceptionValue(String type, String value, String module, List<Frame> frames) {
        this.type = type;
        this.value = value;
        this.module = module;
        // frames must not be null, since isEmpty is called on it.
        this.stacktrace = frames.isEmpty() ? null : new Stacktrace(frames);
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getModule() {
        return module;
    }

    /**
     * @return the frames, oldest call first
     */
    public List<Frame> getFrames() {
        // Either the shared empty list or the immutable copy, so callers cannot change the stored
        // frames.
        return stacktrace == null ? ImmutableList.<Frame>of() : stacktrace.frames;
    }

    static class Stacktrace {
        @SerializedName("frames")
        final List<Frame> frames;

        Stacktrace(List<Frame> frames) {
            // The copy is immutable and rejects null frames.
            this.frames = ImmutableList.copyOf(frames);
        }
    }

    public static class Frame {
        @SerializedName("module")
        private final String module;
        @SerializedName("function")
        private final String function;
        @SerializedName("filename")
        private final String filename;
        /**
         * Boxed so an unknown line can be null rather than a made-up number.
         */
        @SerializedName("lineno")
        private final Integer lineno;
        /**
         * SentryException reads this flag to pick the culprit and the fingerprint frames, taking
         * the newest in-app frame.
         */
        @SerializedName("in_app")
        private final boolean inApp;

        public Frame(String module, String function, String filename, Integer lineno, boolean inApp) {
            this.module = module;
            this.function = function;
            this.filename = filename;
            this.lineno = lineno;
            this.inApp = inApp;
        }

        public String getModule() {
            return module;
        }

        public String getFunction() {
            return function;
        }

        public boolean isInApp() {
            return inApp;
        }
    }
}
