/*
 * Presents a single live tile alert in the stream: it fetches the alert through the alert
 * interactor, shows it on a weakly held view, and clears the stream data (calling its removeSelf)
 * when no current alert exists. Fetch results come back on onLiveTileAlert or onNoAlertFound. An
 * alert whose start time lies ahead is handed to the delay interactor and returns through
 * onDelayComplete. While a view is attached, each emission of the refresh observable triggers a
 * new fetch, and a waiting prepare listener is told once when an alert first becomes visible.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.DelayInteractor;
import com.obdaro.android.mln.app.interactor.LiveTileAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.obdaro.android.mln.app.ui.stream.adapter.preparable.Preparable;
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class LiveTilePresenter implements AlertPresenter, Preparable, LiveTileAlertInteractor.AlertReceiver, DelayInteractor.Receiver<LiveTileAlert> {
    /**
     * Weak so the presenter does not keep a detached view alive; launchAlert and showAlert check
     * get() for null, since the reference is empty before attach, after detach or once the view is
     * collected.
     */
    private WeakReference<AppAlertView> viewRef = new WeakReference<>(null);
    /**
     * Set only when prepare finds no showable cached alert, and cleared by completePrepListener;
     * while it is non-null, a fetched alert that starts later is delayed instead of cleared.
     */
    @Nullable
    private Preparable.PrepListener prepListener;


    /**
     * Created in attachView; detach unsubscribes it and sets it back to null.
     */
    private Subscription refreshSubscription;

    private LiveTileStreamData streamData;
    private final Observable<String> refreshObservable;

    private final LiveTileAlertInteractor alertInteractor;
    private final DelayInteractor<LiveTileAlert> delayInteractor;

    public LiveTilePresenter(
            LiveTileStreamData streamData,
            Observable<String> refreshObservable,
            LiveTileAlertInteractor alertInteractor,
            DelayInteractor<LiveTileAlert> delayInteractor) {
        this.streamData = streamData;
        this.refreshObservable = refreshObservable;
        this.alertInteractor = alertInteractor;
        this.delayInteractor = delayInteractor;
    }

    @Override
    public void launchAlert() {
        // Opens the target only when there is a stored alert with a target URI and an attached
        // view; otherwise the tap does nothing.
        MlnUri uri = null;
        LiveTileAlert alert = streamData.getAlert();
        if (alert != null) uri = alert.getTargetUri();
        AppAlertView appAlertView = viewRef.get();
        if (uri != null && appAlertView != null) appAlertView.launchUri(uri);
    }

    @Override
    public void dismissAlert() {
        // Live tile alerts are a constant fixture in the feed, they can't be dismissed
        throw new IllegalStateException("Live Tile Alerts aren't dismissible");
    }

    // command - Preparable
    // prepare should request a live tile alert update and how that request resolves dictates when prepListener.onPrepComplete is called
    @Override
    public void prepare(@NonNull Preparable.PrepListener listener) {
        // if a old alert exists then re-show that alert first
        LiveTileAlert oldAlert = streamData.getAlert();
        // A cached alert still inside its display window is shown and completes preparation at
        // once, leaving prepListener null; the fetch below still runs to refresh it.
        if (oldAlert != null && AppAlerts.shouldShowAlert(oldAlert, DateTime.now())) {// just to be safe check for no longer real alerts
            showAlert(oldAlert);
            listener.onPrepComplete();
        } else { // alert doesn't exist or has expired
            // The stale alert is dropped and the listener is kept, so a later fetch result can
            // complete it through completePrepListener.
            streamData.setAlert(null);
            this.prepListener = listener;
            prepListener.onPrepBackgrounded();
        }
        // Runs in both branches, so even a cached alert is fetched again; requestAlertUpdate also
        // cancels any pending delay first.
        requestAlertUpdate();
    }

    @Override
    public void cancelPrepare() {
        alertInteractor.cancelRequest();
        delayInteractor.cancel();
    }

    // common - Preparable & AppAlertPresenter
    @Override
    public void attachView(AppAlertView appAlertView) {
        // Detaching first unsubscribes an earlier refresh subscription and cancels pending work,
        // so re-attaching over a live view does not leave two refresh subscriptions running.
        if (viewRef.get() != null) detach();
        viewRef = new WeakReference<>(appAlertView);

        LiveTileAlert alert = streamData.getAlert();
        // A still-valid cached alert is shown without a fetch; otherwise a fetch starts, and its
        // result arrives through the receiver callbacks.
        if (alert != null && AppAlerts.shouldShowAlert(alert, DateTime.now())) {
            showAlert(alert);
        } else {
            requestAlertUpdate();
        }

        // Each refresh emission starts a new fetch, whatever its string value; errors are only
        // logged, and after an error Rx delivers no further emissions on this subscription.
        refreshSubscription = refreshObservable.subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                requestAlertUpdate();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Timber.e(throwable, "Refresh subscription in live tile alert failed");
            }
        });
    }

    @Override
    public void detach() {
        // Clears the view, then cancels the pending delay and fetch.
        viewRef = new WeakReference<>(null);
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
            refreshSubscription = null;
        }
        delayInteractor.cancel();
        alertInteractor.cancelRequest();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public Class<AppAlertView> getViewType() {
        return AppAlertView.class;
    }

    // receive - DelayInteractor.Receiver
    @Override
    public void onDelayComplete(LiveTileAlert liveTileAlert) {
        // Checks the display window again when the delay ends: if it no longer applies the tile is
        // cleared, otherwise the alert is shown and any waiting prepare listener is completed.
        streamData.setAlert(liveTileAlert);
        if (!AppAlerts.shouldShowAlert(liveTileAlert, DateTime.now())) {
            Timber.d("tile alert shouldn't be show after delay alert = %s , now = %s", liveTileAlert.getStartDisplay().get(), DateTime.now());
            clearAlert();
        } else {
            Timber.d("showing delayed alert and telling the prepListener we are ready");
            showAlert(liveTileAlert);
            completePrepListener();
        }
    }

    @Override
    public void onLiveTileAlert(LiveTileAlert alert) {
        // Three cases are checked in order. An end time at or before now clears the tile. A start
        // time after now is delayed while a prepare listener waits, and otherwise clears the tile.
        // Anything else, including a missing start and end, is stored, shown and completes
        // preparation.
        DateTime startTime = alert.getStartDisplay().orNull();
        DateTime endTime = alert.getEndDisplay().orNull();
        if (endTime != null && !endTime.isAfterNow()) {
            // cleanup stale live tile alerts
            Timber.d("Clearing expired live tile alert");
            clearAlert();
        } else if (startTime != null && startTime.isAfterNow()) {
            // handle a delayed start
            if (prepListener != null) {
                streamData.setAlert(null);
                // Waits one second past the whole seconds until the start, because
                // getStandardSeconds truncates: a start 30.4 s away gives 30, so the delay is 31 s
                // and ends after the start time rather than 0.4 s before it.
                Duration delayTime = new Duration(DateTime.now(), startTime);
                delayInteractor.startDelay(this, alert, 1 + delayTime.getStandardSeconds(), TimeUnit.SECONDS);
                Timber.d("Delaying live tile alert that starts in %d seconds", delayTime.getStandardSeconds());
            } else {
                Timber.d("Clearing existing alert because the new alert hasn't started yet");
                clearAlert();
            }
        } else {
            Timber.d("Showing live alert");
            streamData.setAlert(alert);
            showAlert(alert);
            completePrepListener();
        }
    }

    @Override
    public void onNoAlertFound() {
        clearAlert();
    }

    // helpers
    private void showAlert(LiveTileAlert alert) {
        AppAlertView view = viewRef.get();
        if (view != null) {
            view.setAlertTitle(alert.getTitle());
            view.setBackground(alert.getBackgroundImageUri().orNull());
            // live tile alert don't use severity for style just background image
            view.setSeverity(null);

            // Falls back to the default icon when the alert carries no icon URI.
            Optional<String> iconUriOptional = alert.getIconUri();
            if (iconUriOptional.isPresent()) {
                view.setIcon(iconUriOptional.get());
            } else {
                view.setIcon(AppAlertView.Icon.DEFAULT);
            }
        }
    }

    private void requestAlertUpdate() {
        // Cancelling the delay first stops a previously delayed alert from appearing over the
        // result of this newer fetch.
        delayInteractor.cancel();
        alertInteractor.requestLiveTileAlert(this);
    }

    private void clearAlert() {
        // Nulls the stored alert before removeSelf, so a later getAlert returns null.
        streamData.setAlert(null);
        streamData.removeSelf();
    }

    private void completePrepListener() {
        // The null check and reset mean completion happens at most once per stored listener, even
        // if several alerts arrive.
        if (prepListener != null) {
            prepListener.onPrepComplete();
            prepListener = null;
        }
    }

    /**
     * Builds one presenter per live tile data item. canCreate accepts every item, and each
     * presenter gets its own fetch and delay interactors while sharing the service and refresh
     * stream.
     */
    public static class Factory implements StreamAdapter.PresenterFactory<LiveTileStreamData, AppAlertView, AlertPresenter> {
        private final AppAlertService service;
        private final Observable<String> refreshObservable;

        public Factory(AppAlertService service, Observable<String> refreshObservable) {
            this.service = service;
            this.refreshObservable = refreshObservable;
        }

        @Override
        public boolean canCreate(LiveTileStreamData cell) {
            return true;
        }

        @Override
        public LiveTilePresenter createPresenter(LiveTileStreamData streamData) {
            return new LiveTilePresenter(streamData, refreshObservable,
                    new LiveTileAlertInteractor.Impl(service),
                    new DelayInteractor.Impl<LiveTileAlert>());
        }
    }
}
