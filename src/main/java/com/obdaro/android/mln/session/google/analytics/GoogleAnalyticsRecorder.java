/*
 * Turns recorded events into Google Analytics hits through a TrackerGroup holding one
 * full-sampling tracker. Trackers are set up when a session starts or when the recorder attaches
 * to one already running, and they are closed when the session ends. An event can be both a screen
 * and an event; it then sends a view hit first and an event hit second.
 */
package com.obdaro.android.mln.session.google.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.common.collect.ImmutableList;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;

import timber.log.Timber;

/**
 * Sends screens and events to one Google Analytics tracker. The admin tracker is shared by every app,
 * so it gets the generic screen names ({@link GoogleAnalyticsScreen#getScreenNameForAdmin()}); a
 * partner tracker gets the names of the content.
 */
public class GoogleAnalyticsRecorder extends BaseEventRecorder {
    private static final String TAG = GoogleAnalyticsRecorder.class.getSimpleName();

    private final TrackerGroup mTrackers = new TrackerGroup();
    private final boolean mAdminLevel;

    public GoogleAnalyticsRecorder(String trackerId, boolean adminLevel) {
        mAdminLevel = adminLevel;
        // The group receives a one-item immutable list. FULL_SAMPLING is 100 percent, so every hit
        // of this tracker is sampled in.
        mTrackers.setTrackers(ImmutableList.of(new TrackerConfig(trackerId, TrackerConfig.FULL_SAMPLING)));
    }

    @Override
    public void startSession(Context context, String appName, String appVersion,
                             ReadableSessionInfo session) {
        super.startSession(context, appName, appVersion, session);
        // true marks a fresh session. attach passes false for a recorder joining a session already
        // under way, which lets the group tell the two cases apart.
        setup(context, appName, appVersion, true);
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
        super.attach(context, appName, appVersion);
        setup(context, appName, appVersion, false);
    }

    private void setup(Context context, String appName, String appVersion, boolean newSession) {
        // Uses the application context, so the GoogleAnalytics singleton holds no activity.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
        mTrackers.setupTrackers(analytics, appName, appVersion, newSession);
        Timber.d("%s: %s trackers set up (new session: %b)", TAG, mAdminLevel ? "admin" : "partner", newSession);
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof GoogleAnalyticsScreen) {
            GoogleAnalyticsScreen screen = (GoogleAnalyticsScreen) event;
            // At admin level, the generic name wins when present. For example, it sends Image
            // Gallery Screen (type) rather than Section - Subsection - Image Gallery Screen. An
            // absent admin name falls back to the partner name.
            String screenName = mAdminLevel
                    ? screen.getScreenNameForAdmin().or(screen.getScreenName())
                    : screen.getScreenName();
            mTrackers.trackView(screenName);
        }
        if (event instanceof GoogleAnalyticsEvent) {
            GoogleAnalyticsEvent gaEvent = (GoogleAnalyticsEvent) event;
            // An absent event value is sent as 0.
            mTrackers.trackEvent(gaEvent.getEventCategory(),
                    gaEvent.getEventAction(),
                    gaEvent.getEventLabel(),
                    gaEvent.getEventValue().or(0L));
        }
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo session) {
        super.endSession(context, session);
        // The trackers are closed here and are set up again only by the next startSession or
        // attach.
        mTrackers.close();
    }
}
