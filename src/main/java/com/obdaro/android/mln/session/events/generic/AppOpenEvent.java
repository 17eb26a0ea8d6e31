/*
 * Models the app being opened, recorded both as an event with category "App Open" and as an Adobe
 * action whose context data carries the origin and destination. Instances come only from the three
 * static factories, which fix the origin to "Push" or "Launcher".
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.adobe.analytics.AdobeAction;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class AppOpenEvent extends GenericRecordableEvent implements AdobeAction {
    private String destination;
    private String originAction;

    private AppOpenEvent(long timestamp, String originAction, String destination) {
        super(timestamp, "App Open", originAction, destination);
        this.destination = destination;
        this.originAction = originAction;
    }

    public static AppOpenEvent fromPush(long timestamp, String destination) {
        return new AppOpenEvent(timestamp, "Push", destination);
    }

    public static AppOpenEvent fromLauncherToCategory(long timestamp, String categoryName) {
        // Example: category "Sports" gives the destination "Root Category: Sports".
        return new AppOpenEvent(timestamp, "Launcher", "Root Category: " + categoryName);
    }

    public static AppOpenEvent fromLauncherToFrontPage(long timestamp) {
        return new AppOpenEvent(timestamp, "Launcher", "Front Page");
    }

    @Override
    public String getActionName() {
        return "app open";
    }

    @Override
    public Map<String, Object> getContextData(Map<String, Object> baseData) {
        // The builder rejects null values and duplicate keys at build time, so a null destination,
        // or base data already holding either gnt key, throws.
        return ImmutableMap.<String, Object>builder()
                .putAll(baseData)
                .put("gnt.Origin", originAction)
                .put("gnt.Destination", destination)
                .build();
    }
}
