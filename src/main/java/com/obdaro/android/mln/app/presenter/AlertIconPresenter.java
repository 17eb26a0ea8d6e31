/*
 * Keeps the alert badge count for contentUri. refreshAlerts asks the ContentAlertInteractor for
 * the alerts, and its callbacks store the count and push it to the attached view. attach shows the
 * last known count at once and starts push monitoring, so each push triggers another refresh.
 * detach stops monitoring and cancels any pending alert request. The view is held weakly, and
 * alertCount survives detach, so a view that attaches again gets the last count immediately.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.uri.MlnUri;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Keeps the notification icon's badge at the number of unread alerts of the notification category,
 * refreshing it when a push arrives; a tap opens that category.
 */
public class AlertIconPresenter implements ContentAlertInteractor.Receiver, PushNotificationInteractor.Receiver {
    private final MlnUri contentUri;
    private final ContentAlertInteractor alertInteractor;
    private final PushNotificationInteractor pushInteractor;
    /**
     * Starts empty, so callbacks that arrive before attach only update alertCount.
     */
    private WeakReference<View> viewRef = new WeakReference<>(null);
    /**
     * Stays 0 until the first refresh answers, since attach does not call refreshAlerts itself.
     */
    private int alertCount = 0;

    public AlertIconPresenter(MlnUri contentUri,
                              ContentAlertInteractor alertInteractor,
                              PushNotificationInteractor pushInteractor) {
        this.contentUri = contentUri;
        this.alertInteractor = alertInteractor;
        this.pushInteractor = pushInteractor;
    }

    public void refreshAlerts() {
        alertInteractor.requestAlerts(contentUri, this);
    }

    public void attach(View view) {
        viewRef = new WeakReference<>(view);
        view.setAlertCount(alertCount);
        pushInteractor.monitorAlerts(this);
    }

    public void detach() {
        viewRef = new WeakReference<>(null);
        pushInteractor.endMonitoring();
        // Cancelling here keeps a late answer from updating the count after detach.
        alertInteractor.cancelRequest();
    }

    public void launchAlert() {
        final View view = viewRef.get();
        if (view != null) {
            view.openCategory(contentUri);
        }
    }

    @Override
    public void onAlerts(List<ContentAlert> alerts) {
        // The badge is the list size; for example, three alerts show 3.
        updateCount(alerts.size());
    }

    @Override
    public void onNoAlertsVisible() {
        // An empty result sets the badge to 0, so an earlier count is cleared.
        updateCount(0);
    }

    @Override
    public void onNewPush(PushMessage message) {
        refreshAlerts();
    }

    private void updateCount(int count) {
        alertCount = count;
        final View view = viewRef.get();
        if (view != null) {
            view.setAlertCount(count);
        }
    }

    public interface View {
        void setAlertCount(int numberOfAlerts);

        void openCategory(MlnUri category);
    }
}
