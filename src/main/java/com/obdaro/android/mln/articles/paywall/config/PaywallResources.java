package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Texts of the paywall screens, from the setting PAYWALL_TEXT_CONFIG_OBJECT:
 * <pre>
 * {"title": "...", "message": "...", "loginPrompt": "...",
 *  "assistText": "Questions? Write to help@example.com or call 555-0100.",
 *  "assistEmail": "help@example.com", "assistEmailSubject": "...", "assistPhone": "555-0100",
 *  "login": {"errorTitle": "...", "errorDescription": "...", "idHint": "...", "secretHint": "...", "action": "..."}}
 * </pre>
 * Every field is optional; the screens fall back to their own texts.
 */
public class PaywallResources {
    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("loginPrompt")
    private String loginPrompt;

    @Expose
    @SerializedName("assistText")
    private String assistText;

    @Expose
    @SerializedName("assistEmail")
    private String assistEmail;

    @Expose
    @SerializedName("assistEmailSubject")
    private String assistEmailSubject;

    @Expose
    @SerializedName("assistPhone")
    private String assistPhone;

    @Expose
    @SerializedName("login")
    private LoginResources loginResources;

    /**
     * Title shown when the meter stops the reader
     */
    public String getTitle() {
        return title;
    }

    /**
     * Message shown when the meter stops the reader
     */
    public String getMessage() {
        return message;
    }

    /**
     * Label of the button that opens the subscriber login
     */
    public String getLoginPrompt() {
        return loginPrompt;
    }

    /**
     * Help text under the login form; it may contain {@link #getAssistEmail()} and {@link #getAssistPhone()}
     */
    public String getAssistText() {
        return assistText;
    }

    public String getAssistEmail() {
        return assistEmail;
    }

    public String getAssistEmailSubject() {
        return assistEmailSubject;
    }

    public String getAssistPhone() {
        return assistPhone;
    }

    public LoginResources getLoginResources() {
        return loginResources;
    }
}
