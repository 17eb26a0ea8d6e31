/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): extras for custom events,
 * keyed by custom event label.
 */
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.HashMap;

public final class CustomEventExtras implements NetworkExtras {
    private final HashMap<String, Object> extras = new HashMap<>();

    public void setExtra(String label, Object value) {
        extras.put(label, value);
    }
}
