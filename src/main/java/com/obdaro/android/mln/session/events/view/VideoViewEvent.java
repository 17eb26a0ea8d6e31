/*
 * Records a view of an article's video, holding its category, subcategory, subcategory type and
 * title. It answers the analytics getters from these values under the fixed Media Screen title
 * passed to ViewEvent.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class VideoViewEvent extends ViewEvent implements GoogleAnalyticsScreen, AdobeState, QuantcastEvent {

    private static final String TITLE = "Media Screen";


    private String categoryName;
    private String subcategoryName;
    private SubcategoryType type;

    private String articleTitle;

    public VideoViewEvent(long timestamp, String categoryName, String subcategoryName, SubcategoryType type, String articleTitle) {
        super(timestamp, TITLE);
        this.articleTitle = articleTitle;
        this.subcategoryName = subcategoryName;
        this.categoryName = categoryName;
        this.type = type;
    }

    @Override
    public String getStateName() {
        // Appends :Videos to the title, so Storm gives Storm:Videos; a null title yields
        // null:Videos, because String.format prints null.
        return String.format("%s:Videos", articleTitle);
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        // The type is used only here, through its displayable name, so a name X gives Media Screen
        // (X).
        return Optional.of("Media Screen (" + SubcategoryType.getDisplayableName(type) + ")");
    }


    @Override
    public Map<String, Object> getContextData(Map<String, Object> contextData) {
        // The video name has no Unknown fallback, so a null title makes the immutable builder
        // throw NullPointerException. Any of the four keys already present in the caller's map
        // makes build() throw for duplicates.
        return ImmutableMap.<String, Object>builder()
                .putAll(contextData)
                .put("gnt.ssts.Subsection", MoreObjects.firstNonNull(subcategoryName, "Unknown"))
                .put("gnt.ssts.Section", MoreObjects.firstNonNull(categoryName, "Unknown"))
                .put("gnt.ContentType", "Article Video")
                .put("gnt.VideoName", articleTitle)
                .build();
    }

    @Override
    public String getScreenName() {
        return categoryName + " - " + subcategoryName + " - " + TITLE;
    }

    @Override
    public String getNaviagtionContextString() {
        return getScreenTitle();
    }
}
