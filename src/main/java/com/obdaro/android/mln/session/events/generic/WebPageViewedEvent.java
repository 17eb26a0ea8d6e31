/*
 * Records a viewed web page labelled by its URL; a null URL is labelled "Unknown".
 */
package com.obdaro.android.mln.session.events.generic;

import static com.google.common.base.MoreObjects.firstNonNull;

public class WebPageViewedEvent extends GenericRecordableEvent {
    public WebPageViewedEvent(String url, long timestamp) {
        super(timestamp, "Content", "Web Page Viewed", firstNonNull(url, "Unknown"));
    }
}
