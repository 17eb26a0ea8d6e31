/*
 * Holds tracker configurations, filled by Gson or setTrackers, and turns them into Google
 * Analytics trackers when setupTrackers runs. Screen views, events and app name changes then go to
 * every built tracker. Before setup, or with no configurations, these calls send nothing.
 * EMPTY_GROUP is a shared instance that ignores setup and tracking calls and always reports empty.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class TrackerGroup {

    /**
     * isEmpty is fixed at true and setup and tracking are no-ops; setTrackers still stores
     * configurations, but they are never turned into trackers.
     */
    static TrackerGroup EMPTY_GROUP = new TrackerGroup() {

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void trackView(String screenName) {
            // Do nothing
        }

        @Override
        public void trackEvent(String category, String action, String label, Long value) {
            // Do nothing
        }

        @Override
        public void setApp(String appName, String version) {
            // Do nothing
        }

        @Override
        public void setupTrackers(GoogleAnalytics googleAnalytics, String appName, String version, boolean startNewSession) {
            // Do nothing
        }
    };
    /**
     * Gson fills this from the JSON key trackers; the empty default means setupTrackers builds
     * nothing when the key is absent.
     */
    @Expose
    @SerializedName("trackers")
    private List<TrackerConfig> mConfigs = Collections.emptyList();
    private List<Tracker> mGATrackers = Collections.emptyList();
    private WeakReference<GoogleAnalytics> mGAnalytics = new WeakReference<>(null);

    public List<TrackerConfig> getTrackers() {
        return mConfigs;
    }

    /**
     * Reports whether trackers have been built, not whether configurations exist; it stays true
     * until setupTrackers runs with at least one configuration.
     */
    public boolean isEmpty() {
        synchronized (mGATrackers) {
            return mGATrackers.isEmpty();
        }
    }

    public void setTrackers(List<TrackerConfig> trackerConfigList) {
        // ImmutableList.copyOf throws on null elements, and existing trackers are left as they are
        // until the next setupTrackers call.
        mConfigs = ImmutableList.copyOf(trackerConfigList);
    }

    public void setupTrackers(GoogleAnalytics googleAnalytics, String appName, String version, boolean startNewSession) {
        Timber.d("Setup Trackers Called!");
        Preconditions.checkNotNull(googleAnalytics);
        synchronized (mGATrackers) {
            GoogleAnalytics existing = mGAnalytics.get();
            // Only a weak reference to the analytics instance is kept, replaced when a different
            // instance is passed.
            if (!googleAnalytics.equals(existing)) {
                mGAnalytics = new WeakReference<>(googleAnalytics);
            }
            // A fresh list is built from mConfigs, so two configurations yield two trackers, and
            // it replaces any earlier trackers at the end.
            ImmutableList.Builder<Tracker> trackerBuilder = ImmutableList.builder();
            for (TrackerConfig config : mConfigs) {
                Tracker tracker = googleAnalytics.newTracker(config.getTrackerId());
                tracker.setSampleRate(config.getSamplingRate());
                tracker.setAppName(appName);
                tracker.setAppVersion(version);
                tracker.enableAdvertisingIdCollection(true);

                trackerBuilder.add(tracker);
                if (startNewSession) {
                    // setNewSession marks this screen view hit as the start of a new session on
                    // that tracker.
                    tracker.send(new HitBuilders.ScreenViewBuilder().setNewSession().build());
                    Timber.d("[Re]Starting new session on tracker " + config.getTrackerId() + " for " + appName + "/" + version);
                } else {
                    Timber.d("Restoring tracker " + config.getTrackerId() + " for " + appName + "/" + version);
                }
            }
            mGATrackers = trackerBuilder.build();
        }
    }

    public void setApp(String appName, String version) {
        synchronized (mGATrackers) {
            for (Tracker tracker : mGATrackers) {
                tracker.setAppName(appName);
                tracker.setAppVersion(version);
            }
        }
    }

    public void trackView(String screenName) {
        synchronized (mGATrackers) {
            for (Tracker tracker : mGATrackers) {
                // The screen name is set on the tracker itself, so later hits from that tracker
                // also carry it.
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    public void trackEvent(String category, String action, String label, Long value) {
        synchronized (mGATrackers) {
            for (Tracker tracker : mGATrackers) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            }
        }
    }

    public void close() {

    }

}
