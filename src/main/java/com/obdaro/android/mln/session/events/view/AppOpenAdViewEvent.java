/*
 * Marks that the app-open ad screen was shown, giving Google Analytics, Adobe and Quantcast fixed
 * names because there is no content to describe.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AppOpenAdViewEvent extends ViewEvent implements GoogleAnalyticsScreen, AdobeState, QuantcastEvent {

    private static final String TITLE = "App Open Ad Screen";

    public AppOpenAdViewEvent(long timestamp) {
        super(timestamp, TITLE);
    }

    @Override
    public String getStateName() {
        return "App Open Ad";
    }

    /**
     * Returns a new immutable map holding the recorder's entries plus the content type.
     * ImmutableMap.Builder throws on build if contextData already holds gnt.ContentType, because
     * the builder rejects duplicate keys.
     */
    @Override
    public Map<String, Object> getContextData(Map<String, Object> contextData) {
        return ImmutableMap.<String, Object>builder()
                .putAll(contextData)
                .put("gnt.ContentType", "App Open Ad")
                .build();
    }

    @Override
    public String getScreenName() {
        return TITLE;
    }

    @Override
    public String getNaviagtionContextString() {
        return getScreenTitle();
    }

    /**
     * Absent makes the admin-level GoogleAnalyticsRecorder fall back to getScreenName, which here
     * is already the fixed title.
     */
    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.absent();
    }
}
