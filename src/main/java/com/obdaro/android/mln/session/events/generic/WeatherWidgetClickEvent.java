/*
 * Records a weather widget click with fixed category, action and label.
 */
package com.obdaro.android.mln.session.events.generic;

public class WeatherWidgetClickEvent extends GenericRecordableEvent {
    public WeatherWidgetClickEvent(long timestamp) {
        super(timestamp, "Navigation", "Weather Widget Clicked", "User Click");
    }
}
