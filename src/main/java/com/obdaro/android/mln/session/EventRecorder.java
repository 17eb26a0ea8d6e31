/*
 * Declares what a session event recorder must accept: session start and end with category and
 * session info, single events, an attach call, and per-activity lifecycle callbacks.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

public interface EventRecorder {
    void startSession(Context ctx,
                      String categoryId,
                      String categoryName,
                      ReadableSessionInfo sessionInfo);

    void endSession(Context ctx, ReadableSessionInfo sessionInfo);

    void onEvent(Event event);

    void attach(Context ctx, String categoryId, String categoryName);

    /**
     * The six lifecycle hooks each receive the activity concerned, and the interface imposes no
     * call order on them.
     */
    void onActivityResumed(Activity act);

    void onActivityStopped(Activity act);

    void onActivityStarted(Activity act);

    void onActivityCreated(Activity act);

    void onActivityDestroyed(Activity act);

    void onActivityPaused(Activity act);

}
