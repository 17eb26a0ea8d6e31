/*
 * Records the opening of an article set for a category and subcategory, with the time passed to
 * the base event. It reports a fixed "Content" category, a fixed "Article Set Open" action, a
 * category/subcategory label and no numeric value. Either name that is null is replaced by
 * "Unknown" in both the label and the navigation context string.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.BaseEvent;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;

import static com.google.common.base.MoreObjects.firstNonNull;

public class ArticleSetOpenEvent extends BaseEvent implements GoogleAnalyticsEvent, QuantcastEvent {
    private static final String LABEL_FORMAT = "%s/%s";
    private String categoryName, subcategoryName;

    public ArticleSetOpenEvent(long timeMs, String categoryName, String subcategoryName) {
        super(timeMs);
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;
    }

    @Override
    public String getEventAction() {
        return "Article Set Open";
    }

    @Override
    public String getEventCategory() {
        return "Content";
    }

    @Override
    public String getEventLabel() {
        // Each null name is replaced separately, so categoryName "Sports" with a null
        // subcategoryName gives "Sports/Unknown", and two nulls give "Unknown/Unknown".
        return String.format(LABEL_FORMAT, firstNonNull(categoryName, "Unknown"), firstNonNull(subcategoryName, "Unknown"));
    }

    @Override
    public Optional<Long> getEventValue() {
        // Returning absent means no numeric value is attached to this event.
        return Optional.absent();
    }

    @Override
    public String getNaviagtionContextString() {
        return MLNEventUtils.buildDescription(firstNonNull(categoryName, "Unknown"), firstNonNull(subcategoryName, "Unknown"));
    }
}
