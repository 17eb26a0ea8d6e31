/*
 * Builds one Sentry event for Gson to serialize. The constructor fixes the id, the UTC timestamp,
 * the level and the logger. Each chainable setter returns the same object, so callers can fill in
 * the message, culprit, exception, tags, release, user, fingerprint and extras in any order. Tags
 * come out sorted by key and extras in the order they were added, while platform and sdk are the
 * same for every event.
 */
package com.obdaro.sentry.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A Sentry event, serialized with Gson into the body of a store request.
 */
public class SentryEvent {
    public static final String LEVEL_ERROR = "error";
    public static final String LEVEL_FATAL = "fatal";

    @SerializedName("event_id")
    private final String eventId;
    @SerializedName("timestamp")
    private final String timestamp;
    @SerializedName("level")
    private final String level;
    @SerializedName("platform")
    private final String platform = "java";
    @SerializedName("logger")
    private final String logger;
    @SerializedName("message")
    private String message;
    @SerializedName("culprit")
    private String culprit;
    @SerializedName("release")
    private String release;
    @SerializedName("tags")
    private final Map<String, String> tags = new TreeMap<>();
    @SerializedName("extra")
    private final Map<String, Object> extra = new LinkedHashMap<>();
    @SerializedName("fingerprint")
    private List<String> fingerprint;
    @SerializedName("user")
    private SentryUser user;
    @SerializedName("exception")
    private SentryException exception;
    @SerializedName("sdk")
    private final Sdk sdk = new Sdk();

    /**
     * @param timestampMillis when it happened
     * @param level {@link #LEVEL_ERROR} or {@link #LEVEL_FATAL}
     * @param logger the name of what reported it
     */
    public SentryEvent(long timestampMillis, String level, String logger) {
        // The 36-character UUID string loses its four dashes, leaving 32 hex digits.
        this.eventId = UUID.randomUUID().toString().replace("-", "");
        this.timestamp = formatTimestamp(timestampMillis);
        // A null level throws NullPointerException here, while logger is not checked and may be
        // null.
        this.level = Preconditions.checkNotNull(level);
        this.logger = logger;
    }

    private static String formatTimestamp(long millis) {
        // The pattern has second precision and no zone suffix, so millis 1500 gives
        // "1970-01-01T00:00:01". Locale.US keeps the digits ASCII, and SimpleDateFormat is not
        // thread-safe, so each call builds a fresh one.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // UTC makes the text independent of the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public String getEventId() {
        return eventId;
    }

    public SentryEvent message(String message) {
        this.message = message;
        return this;
    }

    public SentryEvent culprit(String culprit) {
        this.culprit = culprit;
        return this;
    }

    public SentryEvent exception(SentryException exception) {
        this.exception = exception;
        return this;
    }

    public SentryException getException() {
        return exception;
    }

    /**
     * Adds the tags, replacing tags of the same name.
     */
    public SentryEvent tags(Map<String, String> tags) {
        // Merges into the existing tags instead of replacing them, and a null map throws.
        this.tags.putAll(tags);
        return this;
    }

    public SentryEvent release(String release) {
        this.release = release;
        return this;
    }

    public SentryEvent user(SentryUser user) {
        this.user = user;
        return this;
    }

    public SentryEvent fingerprint(List<String> fingerprint) {
        // The immutable copy is not affected by later changes to the caller's list; a null list or
        // null element throws.
        this.fingerprint = ImmutableList.copyOf(fingerprint);
        return this;
    }

    public SentryEvent addExtra(String key, Object value) {
        extra.put(key, value);
        return this;
    }

    /**
     * Serialized as the constant "sdk" block, so every event carries the same name and version.
     */
    static class Sdk {
        @SerializedName("name")
        final String name = "obdaro-sentry";
        @SerializedName("version")
        final String version = "1.0";
    }
}
