/*
 * Holds only the user id for the event's "user" block. The private constructor makes withId the
 * only way to build one, and the id is not checked for null.
 */
package com.obdaro.sentry.data;

import com.google.gson.annotations.SerializedName;

/**
 * The "user" interface of a Sentry event.
 */
public class SentryUser {
    @SerializedName("id")
    private final String id;

    private SentryUser(String id) {
        this.id = id;
    }

    public static SentryUser withId(String id) {
        return new SentryUser(id);
    }

    public String getId() {
        return id;
    }
}
