/*
 * Forwards activity lifecycle and app events to Quantcast measurement. Each activity start opens a
 * measurement session with the API key given at construction, and each stop closes it. Only events
 * that implement QuantcastEvent are logged, labelled with their navigation context string.
 */
package com.obdaro.android.mln.session.quantcast.analytics;

import android.app.Activity;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.quantcast.measurement.service.QCNetworkMeasurement;

import timber.log.Timber;

public class QuantcastAnalyticsRecorder extends BaseEventRecorder {

    /**
     * Set once in the constructor and passed on every activity start.
     */
    private String mApiKey;
    private final String mNetworkCode = "YOUR_QUANTCAST_NETWORK_CODE";

    public QuantcastAnalyticsRecorder(String apiKey) {
        mApiKey = apiKey;
        Timber.d("Quantcast is setup.");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The base recorder's handling runs before the measurement call.
        super.onActivityStarted(activity);
        Timber.d("onActivityStarted: " + activity.toString());
        QCNetworkMeasurement.activityStart(activity,
                mApiKey,
                mNetworkCode,
                null,
                null,
                null,
                false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        Timber.d("onActivityStopped: " + activity.toString());
        // Both arguments are passed as null.
        QCNetworkMeasurement.activityStop(null, null);
    }

    @Override
    public void onEvent(Event event) {
        // Events of any other type are skipped without logging.
        if(event instanceof QuantcastEvent) {
            Timber.d("onEvent: " +  event.toString());
            String eventDescription = ((QuantcastEvent) event).getNaviagtionContextString();
            QCNetworkMeasurement.logEvent(eventDescription, null, null);
        }
    }
}
