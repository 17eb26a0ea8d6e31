package com.obdaro.android.mediation.adapters;

import android.location.Location;

import java.util.Map;

/**
 * Supplies the targeting of the screen an ad is shown on.
 */
public interface AdAdvisor {
    /**
     * @return key/value advice for the ad request (category, subcategory, slot targeting ...)
     */
    Map<String, String> getAdRequestParams();

    /**
     * @return the tag that picks the blueprint's plan for this content
     */
    String getContentTag();

    /**
     * @return the device location, or null when none is known
     */
    Location getLocation();
}
