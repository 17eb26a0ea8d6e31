package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import com.obdaro.android.mln.app.ui.stream.adapter.ListPresenter;

/**
 * Presenter of an alert cell of the home stream (content alerts, live tile).
 */
public interface AlertPresenter extends ListPresenter<AppAlertView> {

    /**
     * Opens what the shown alert points at
     */
    void launchAlert();

    /**
     * Removes the alert from the stream at the user's request
     */
    void dismissAlert();
}
