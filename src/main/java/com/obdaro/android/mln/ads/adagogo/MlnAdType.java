package com.obdaro.android.mln.ads.adagogo;

import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * The ad positions the app's own ad server (Adagogo) serves. The id is the ad type id of the
 * ad server protocol (_AD_TYPE_ID_), and the key of the A9 and DFP template mappings.
 */
public enum MlnAdType implements Serializable {
    FEED("1"),
    MEDIUM_RECTANGLE("2"),
    MOBILE_FRONT_BANNER("3"),
    MOBILE_FRONT_BOX("4"),
    MOBILE_INTERSTITIAL("5"),
    MOBILE_OPEN("6"),
    RETINA_BANNER("7");

    private final String id;

    MlnAdType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public static MlnAdType fromId(@Nullable String id) {
        for (MlnAdType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
