package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.uri.MlnUri;

/**
 * The view of an alert cell.
 */
public interface AppAlertView {

    void setAlertTitle(String title);

    void setBackground(@Nullable String backgroundUrl);

    /**
     * @param severity the colour level of the alert, null for the app's tint
     */
    void setSeverity(@Nullable Severity severity);

    void setIcon(@Nullable String iconUrl);

    void setIcon(@Nullable Icon icon);

    /**
     * Opens the given uris as a stack, the last one on top
     */
    void launchUri(MlnUri... uri);

    enum Icon {
        NEWS,
        WEATHER,
        DEFAULT
    }

    enum Severity {
        LOW,
        MEDIUM,
        HIGH
    }
}
