package com.obdaro.android.mln.ads.adagogo.creatives;

import java.io.Serializable;

/**
 * The content of an Adagogo ad, carried with the ad.
 */
public abstract class Creative implements Serializable {
    private static final long serialVersionUID = 1L;
}
