/*
 * Marks that the loading screen was shown, giving Google Analytics, Adobe and Quantcast the same
 * fixed name.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.adobe.analytics.AdobeState;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsScreen;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class LoadingScreenViewEvent extends ViewEvent implements GoogleAnalyticsScreen, AdobeState, QuantcastEvent {

    private static final String TITLE = "Loading Screen";

    public LoadingScreenViewEvent(long timestamp) {
        super(timestamp, TITLE);
    }

    @Override
    public String getStateName() {
        return "Loading Screen";
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> contextData) {
        // Builds a new immutable map instead of changing contextData. The build fails if the base
        // data already has gnt.ContentType, since the builder rejects duplicate keys.
        return ImmutableMap.<String, Object>builder()
                .putAll(contextData)
                .put("gnt.ContentType", "Loading Screen")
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
     * Absent lets the admin-level recorder use getScreenName. That is the same fixed title,
     * because nothing partner-specific appears in it.
     */
    @Override
    public Optional<String> getScreenNameForAdmin() {
        return Optional.absent();
    }
}
