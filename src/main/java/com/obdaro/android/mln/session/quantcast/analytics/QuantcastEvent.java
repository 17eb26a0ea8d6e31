/*
 * Lets an event supply the label that the Quantcast recorder logs.
 */
package com.obdaro.android.mln.session.quantcast.analytics;

public interface QuantcastEvent {

    String getNaviagtionContextString();
}
