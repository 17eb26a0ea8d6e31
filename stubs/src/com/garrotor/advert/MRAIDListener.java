/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the MRAID callbacks of an interstitial.
 */
package com.garrotor.advert;

public interface MRAIDListener {
    void onStateChange(MRAIDState state);

    void onClose(MRAIDState state);
}
