/*
 * Records a view of one article, holding its category, subcategory and title alongside the
 * timestamp and fixed title passed to ViewEvent. It exposes these through the screen, event, state
 * and navigation-context getters of the implemented analytics interfaces. Each getter derives its
 * value on every call without changing state, and several of them substitute Unknown for a null
 * name.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ArticleViewEvent extends ViewEvent implements GoogleAnalyticsScreen, GoogleAnalyticsEvent, AdobeState, QuantcastEvent {

    private static final String TITLE = "Article Screen";

    private String categoryName;
    private String subcategoryName;
    private String articleTitle;

    public ArticleViewEvent(long timestamp, String categoryName, String subcategoryName, String articleTitle) {
        super(timestamp, TITLE);

        this.articleTitle = articleTitle;
        this.subcategoryName = subcategoryName;
        this.categoryName = categoryName;
    }

    @Override
    public String getStateName() {
        // The raw title, which may be null, since no fallback is applied here.
        return articleTitle;
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> contextData) {
        // Copies the caller's entries first, then adds section, subsection and content type. The
        // Guava builder rejects duplicate keys at build(), so the incoming map must not already
        // hold any of these three keys.
        return ImmutableMap.<String, Object>builder()
                .putAll(contextData)
                .put("gnt.ssts.Subsection", MoreObjects.firstNonNull(subcategoryName, "Unknown"))
                .put("gnt.ssts.Section", MoreObjects.firstNonNull(categoryName, "Unknown"))
                .put("gnt.ContentType", "Article")
                .build();
    }

    @Override
    public String getScreenName() {
        // Joins the raw names with no Unknown fallback, so News and Local give News - Local -
        // Article Screen, and a null name shows as the text null.
        return categoryName + " - " + subcategoryName + " - " + TITLE;
    }

    @Override
    public String getEventCategory() {
        return "Content";
    }

    @Override
    public String getEventAction() {
        return "Article Viewed";
    }

    @Override
    public String getEventLabel() {
        return MoreObjects.firstNonNull(articleTitle, "Unknown");
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String getNaviagtionContextString() {
        return MLNEventUtils.buildDescription(MoreObjects.firstNonNull(categoryName, "Unknown"), MoreObjects.firstNonNull(subcategoryName, "Unknown"), MoreObjects.firstNonNull(articleTitle, "Unknown"));
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.of(TITLE);
    }
}
