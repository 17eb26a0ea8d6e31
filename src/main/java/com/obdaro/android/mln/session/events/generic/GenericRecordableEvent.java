/*
 * Holds an analytics category, action and label on top of a timestamped base event and returns
 * them unchanged through the getters. Subclasses fill the three values through this constructor.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

public class GenericRecordableEvent extends BaseEvent implements GoogleAnalyticsEvent {
    private final String category;
    private final String action;
    private final String label;

    /**
     * Equivalent to the constructor, for building an event without a dedicated subclass.
     */
    public static GenericRecordableEvent create(long timestamp, String category,
                                                String action, String label) {
        return new GenericRecordableEvent(timestamp, category, action, label);
    }

    public GenericRecordableEvent(long timestamp, String category, String action, String label) {
        super(timestamp);
        this.category = category;
        this.action = action;
        this.label = label;
    }

    @Override
    public String getEventAction() {
        return action;
    }

    @Override
    public String getEventCategory() {
        return category;
    }

    @Override
    public String getEventLabel() {
        return label;
    }

    @Override
    public Optional<Long> getEventValue() {
        // Never supplies a numeric value.
        return Optional.absent();
    }

    @Override
    public String toString() {
        // Only the timestamp is printed, not the category, action or label.
        return MoreObjects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
