package com.obdaro.android.mln.session.adobe.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The setting ADOBE_METRICS_CONFIG, a JSON object such as {@code {"enabled": true}}.
 */
public class AdobeSettingConfig {

    @Expose
    @SerializedName("enabled")
    private boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }
}
