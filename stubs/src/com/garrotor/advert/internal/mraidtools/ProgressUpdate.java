/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): progress of a download; -1 when unknown.
 */
package com.garrotor.advert.internal.mraidtools;

public class ProgressUpdate {
    private final long current;
    private final long totalLength;

    public ProgressUpdate(long current, long totalLength) {
        this.current = current;
        this.totalLength = totalLength;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
