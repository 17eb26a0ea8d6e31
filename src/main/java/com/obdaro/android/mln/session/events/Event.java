package com.obdaro.android.mln.session.events;

/**
 * Something that happened in a session. Recorders decide what to do with an event from the
 * interfaces it implements (GoogleAnalyticsScreen, AdobeState, QuantcastEvent, ...).
 */
public interface Event {
}
