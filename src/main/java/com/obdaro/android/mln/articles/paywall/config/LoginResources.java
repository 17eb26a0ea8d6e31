/*
 * Holds the login screen's texts as Gson fills them from the "login" object of the paywall
 * setting. The Expose marks matter when Gson is set to skip fields without them. Each getter
 * returns null when its key was missing, so callers must fall back to their own text.
 */
package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Texts of the paywall login screen, the "login" object of the setting PAYWALL_TEXT_CONFIG_OBJECT
 */
public class LoginResources {
    @Expose
    @SerializedName("errorTitle")
    private String errorTitle;

    @Expose
    @SerializedName("errorDescription")
    private String errorDescription;

    @Expose
    @SerializedName("idHint")
    private String idHint;

    @Expose
    @SerializedName("secretHint")
    private String secretHint;

    @Expose
    @SerializedName("action")
    private String action;

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getIdHint() {
        return idHint;
    }

    public String getSecretHint() {
        return secretHint;
    }

    public String getAction() {
        return action;
    }
}
