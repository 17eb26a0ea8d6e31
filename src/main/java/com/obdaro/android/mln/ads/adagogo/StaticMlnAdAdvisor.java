/*
 * Freezes targeting for later requests: the advice map is copied at construction, so later changes
 * to the source map do not reach requests, and a null map becomes an empty one.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.location.Location;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.adapters.MLNAdvice;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link AdAdvisor} with fixed advice and location (a snapshot of another advisor's).
 */
public class StaticMlnAdAdvisor implements AdAdvisor {
    private final Map<String, String> advice;
    private final Location location;

    public StaticMlnAdAdvisor(Map<String, String> advice, Location location) {
        this.advice = advice == null ? ImmutableMap.<String, String>of() : new HashMap<>(advice);
        this.location = location;
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        return advice;
    }

    @Override
    public String getContentTag() {
        // Always the default content tag, whichever advisor the snapshot was taken from.
        return MLNAdvice.DEFAULT_TAG;
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
