/*
 * Records a share through Android with the shared URL as the label.
 */
package com.obdaro.android.mln.session.events.generic;

public class ShareEvent extends GenericRecordableEvent {
    public ShareEvent(String url, long timestamp) {
        super(timestamp, "Application", "Share via Android", url);
    }
}
