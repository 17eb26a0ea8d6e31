/*
 * Compile-time debug flags. Each one is DEBUG_OVERRIDE OR'd with false, so setting DEBUG_OVERRIDE
 * to true turns every flag on at once; as written, all of them are false.
 */
package com.obdaro.android.mln.debug;

public interface DebugToggles {


    boolean DEBUG_OVERRIDE = false;

    boolean FRONT_PAGE = DEBUG_OVERRIDE || false;
    boolean DEBUG_VIDEO = DEBUG_OVERRIDE || false;
    boolean DEBUG_METRICS = DEBUG_OVERRIDE || false;
    boolean DEBUG_ADAGOGO = DEBUG_OVERRIDE || false;
    boolean CATEGORY_SELECTORS = DEBUG_OVERRIDE || false;
    boolean DEBUG_INTERSTITIAL_PLACEMENT = DEBUG_OVERRIDE || false;
    boolean DEBUG_AD_METRICS = DEBUG_OVERRIDE || false;
    boolean WEATHER = DEBUG_OVERRIDE || false;
    boolean EXPIRATION = DEBUG_OVERRIDE || false;
    boolean UPDATE_CHECK = DEBUG_OVERRIDE || false;
    boolean DEBUG_ADS = DEBUG_OVERRIDE || false;

}
