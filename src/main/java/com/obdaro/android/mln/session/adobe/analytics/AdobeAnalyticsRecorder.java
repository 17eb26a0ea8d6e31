/*
 * Sends app lifecycle and tracking events to the Adobe Mobile SDK. attach and startSession both
 * run setup, which gives Config the application context and builds fixed base context data.
 * Resuming an activity starts lifecycle collection with that data, and pausing one pauses it.
 * onEvent passes that data to the event's getContextData and reports AdobeAction events through
 * trackAction and AdobeState events through trackState.
 */
package com.obdaro.android.mln.session.adobe.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

public class AdobeAnalyticsRecorder extends BaseEventRecorder {

    /**
     * Empty until setup runs, so events handled before then get an empty base map.
     */
    private Map<String, Object> baseContextData = ImmutableMap.of();

    @Override
    public void attach(Context context, String appName, String appVersion) {
        // The appName and appVersion arguments are not used; setup uses its own fixed name.
        setup(context, false);
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo session) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        Config.collectLifecycleData(activity, baseContextData);
    }

    @Override
    public void onEvent(Event event) {
        // The two checks are independent, so an event that is both an AdobeAction and an
        // AdobeState is tracked twice.
        if (event instanceof AdobeAction) {
            AdobeAction action = (AdobeAction) event;
            Analytics.trackAction(action.getActionName(),
                                  action.getContextData(baseContextData));
        }
        if (event instanceof AdobeState) {
            AdobeState state = (AdobeState) event;
            Analytics.trackState(state.getStateName(),
                                 state.getContextData(baseContextData));
        }
    }

    private void setup(Context context, boolean restart) {
        final Context appContext = context.getApplicationContext();
        Config.setContext(appContext);
        String appName = "NWCN";
        // Lowercases with Locale.US and removes spaces: "NWCN" becomes "nwcn", giving the market
        // name "gpapermobilebcstnwcn".
        appName = appName.toLowerCase(Locale.US).replace(" ", "");

        // Each call replaces the map with a new immutable one rather than adding to it.
        baseContextData = ImmutableMap
                .<String, Object>builder()
                .put("gnt.ProductName", "bcstnewsandroidphone")
                .put("gnt.MarketName", "gpapermobilebcst" + appName)
                        .build();

    }

    @Override
    public void startSession(Context context, String appName, String appVersion,
                             ReadableSessionInfo session) {
        // The session argument is ignored; starting a session only rebuilds the Config context and
        // base data.
        setup(context, true);
    }
}
