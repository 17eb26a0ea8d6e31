package com.obdaro.android.mediation;

/**
 * The kinds of ad placement a mediated view can fill.
 */
public enum MediatedAdType {
    BANNER
}
