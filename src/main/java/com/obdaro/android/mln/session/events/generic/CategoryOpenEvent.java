/*
 * Records the selection of a category, with the time passed to the base event. It reports a fixed
 * "Navigation" category, a fixed "Category Selected" action, the category name as label and no
 * numeric value.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;

import static com.google.common.base.MoreObjects.firstNonNull;

public class CategoryOpenEvent extends BaseEvent implements GoogleAnalyticsEvent, QuantcastEvent {
    private String categoryName;

    public CategoryOpenEvent(long timeMs, String categoryName) {
        super(timeMs);
        this.categoryName = categoryName;
    }

    @Override
    public String getEventAction() {
        return "Category Selected";
    }

    @Override
    public String getEventCategory() {
        return "Navigation";
    }

    @Override
    public String getEventLabel() {
        // Unlike the navigation context string, the label has no "Unknown" fallback, so a null
        // categoryName is returned as null.
        return categoryName;
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String getNaviagtionContextString() {
        // A null categoryName is replaced by "Unknown" before the description is built.
        return MLNEventUtils.buildDescription(firstNonNull(categoryName, "Unknown"));
    }
}
