/*
 * Records a swipe between articles as the fixed triple Navigation, Swipe, Article.
 */
package com.obdaro.android.mln.session.events.generic;

import com.google.common.base.MoreObjects;

public class ArticleSwipeEvent extends GenericRecordableEvent {
    private static String ARTICLE_LABEL = "Article";

    public ArticleSwipeEvent(long timestamp) {
        super(timestamp, "Navigation", "Swipe", ARTICLE_LABEL);
    }

    @Override
    public String toString() {
        // Prints only the inherited timestamp; category, action and label are constant.
        return MoreObjects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
