package com.obdaro.android.mln.session.events;

/**
 * An event that remembers when it happened.
 */
public abstract class BaseEvent implements Event {

    /**
     * Epoch millis of the moment the event happened.
     */
    protected long mTimestamp;

    public BaseEvent(long timestamp) {
        mTimestamp = timestamp;
    }
}
