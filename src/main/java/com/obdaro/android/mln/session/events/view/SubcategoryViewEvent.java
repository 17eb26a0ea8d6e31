/*
 * Records selection of a subcategory, whose screen title is the SubcategoryType's displayable name
 * plus a fixed suffix, passed to ViewEvent at construction. The same title feeds the content type
 * and the admin screen name. The category and subcategory names, with Unknown for null, form the
 * screen name, event label and navigation context.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class SubcategoryViewEvent extends ViewEvent implements GoogleAnalyticsScreen, GoogleAnalyticsEvent, AdobeState, QuantcastEvent {

    private static String TITLE_SUFFIX = " Subcategory Screen";

    private static final String LABEL_FORMAT = "%s - %s";

    private final String categoryName;
    private final String subcategoryName;
    private final SubcategoryType type;

    public SubcategoryViewEvent(long timestampt, SubcategoryType type, String categoryName, String subcategoryName) {
        // The title helper is static because arguments to super() cannot refer to the instance
        // being built.
        super(timestampt, subcategoryTypeToTitle(type));
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;
        this.type = type;
    }

    @Override
    public String getStateName() {
        // The raw subcategory name, which may be null; no Unknown fallback is applied here.
        return subcategoryName;
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> contextData) {
        // The builder rejects duplicate keys, so the caller's map must lack these three keys. The
        // content type repeats the screen title, so a displayable name X gives X Subcategory
        // Screen.
        return ImmutableMap.<String, Object>builder()
                .putAll(contextData)
                .put("gnt.ssts.Subsection", MoreObjects.firstNonNull(subcategoryName, "Unknown"))
                .put("gnt.ssts.Section", MoreObjects.firstNonNull(categoryName, "Unknown"))
                .put("gnt.ContentType", subcategoryTypeToTitle(type))
                .build();
    }

    @Override
    public String getScreenName() {
        // Same string as getEventLabel, so News and a null subcategory give News - Unknown.
        return String.format(LABEL_FORMAT, MoreObjects.firstNonNull(categoryName, "Unknown"), MoreObjects.firstNonNull(subcategoryName, "Unknown"));
    }

    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.of(subcategoryTypeToTitle(this.type));
    }

    private static String subcategoryTypeToTitle(SubcategoryType subcategoryType) {
        return SubcategoryType.getDisplayableName(subcategoryType) + TITLE_SUFFIX;
    }

    @Override
    public String getEventCategory() {
        return "Navigation";
    }

    @Override
    public String getEventAction() {
        return "Subcategory Selected";
    }

    @Override
    public String getEventLabel() {
        return String.format(LABEL_FORMAT, MoreObjects.firstNonNull(categoryName, "Unknown"), MoreObjects.firstNonNull(subcategoryName, "Unknown"));
    }

    @Override
    public Optional<Long> getEventValue() {
        return Optional.absent();
    }

    @Override
    public String getNaviagtionContextString() {
        return MLNEventUtils.buildDescription(MoreObjects.firstNonNull(categoryName, "Unknown"), MoreObjects.firstNonNull(subcategoryName, "Unknown"));
    }

}
