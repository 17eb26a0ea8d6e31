/*
 * Records an activity class name and an action string against a timestamp passed to the base
 * event; both values are final and exposed only through toString, which labels them ActivityName
 * and Action.
 */
package com.obdaro.android.mln.session.events.internal;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.google.common.base.MoreObjects;

public class InternalActivityEvent extends BaseEvent {
    private final String className;
    private final String action;

    public InternalActivityEvent(String className, String action, long timestamp) {
        super(timestamp);
        this.className = className;
        this.action = action;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("ActivityName", className)
                .add("Action", action)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
