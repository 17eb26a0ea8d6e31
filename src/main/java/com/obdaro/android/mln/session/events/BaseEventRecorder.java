/*
 * Gives every EventRecorder callback an empty body, so a concrete recorder such as
 * GoogleAnalyticsRecorder overrides only the session, event or activity hooks it uses and inherits
 * no-ops for the rest.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.EventRecorder;
import com.obdaro.android.mln.session.ReadableSessionInfo;

/**
 * An {@link EventRecorder} that ignores everything; recorders override what they need.
 */
public abstract class BaseEventRecorder implements EventRecorder {

    /**
     * Subclasses may call super before their own work, as GoogleAnalyticsRecorder does. The bodies
     * here are empty, so that call changes nothing and its place in the order does not matter.
     */
    @Override
    public void startSession(Context context, String appName, String appVersion,
                             ReadableSessionInfo session) {
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo session) {
    }

    @Override
    public void onEvent(Event event) {
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }
}
