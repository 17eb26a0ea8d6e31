/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the interstitial sizes.
 */
package com.garrotor.advert;

public enum FullscreenAdSize {
    PHONE,
    TABLET
}
