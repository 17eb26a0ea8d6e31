package com.obdaro.android.mln.session.google.analytics;

import com.google.common.base.Optional;

/**
 * An event that is sent to Google Analytics as a screen view.
 */
public interface GoogleAnalyticsScreen {

    /**
     * The screen name for the partner's tracker, naming the content.
     */
    String getScreenName();

    /**
     * The screen name for the admin tracker, which groups the screens of every app; absent to use
     * {@link #getScreenName()}.
     */
    Optional<String> getScreenNameForAdmin();
}
