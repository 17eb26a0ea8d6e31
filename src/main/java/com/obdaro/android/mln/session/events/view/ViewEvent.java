/*
 * Timestamped event carrying a screen title, kept in a protected field that subclasses can read or
 * reassign directly.
 */
package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.events.BaseEvent;

public class ViewEvent extends BaseEvent {

    protected String screenTitle;
    public ViewEvent(long timestamp, String title) {
        super(timestamp);
        this.screenTitle = title;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

}
