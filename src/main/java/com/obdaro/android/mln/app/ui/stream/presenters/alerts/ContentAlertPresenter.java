/*
 * Keeps one alert cell in a list in step with the alerts for its content uri. It shows the alert
 * cached in streamData while it is still showable, and asks the interactor for fresh alerts on
 * prepare, on attach when nothing showable is cached, and on each refresh event, taking the first
 * showable alert of each answer. When nothing is showable, or the cell has no content uri, it
 * clears the cached alert and schedules the cell's removal. During prepare the listener is held
 * until an alert arrives, and dropped if the alert is cleared instead.
 */
package com.obdaro.android.mln.app.ui.stream.presenters.alerts;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.obdaro.android.mln.app.ui.stream.adapter.preparable.Preparable;
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.alerts.utility.AppAlerts;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Shows the newest unread content alert (breaking news or weather push articles) at the top of the
 * home stream. An alert whose display or alert period has ended is not shown; with no alert the cell
 * removes itself from the stream.
 */
public class ContentAlertPresenter implements AlertPresenter, Preparable, ContentAlertInteractor.Receiver {
    /**
     * Held weakly; each use checks for null, so calls made after the view is gone do nothing.
     */
    private WeakReference<AppAlertView> viewRef = new WeakReference<>(null);
    /**
     * Set only while prepare waits in the background; completed by the first showable alert or
     * discarded by clearAlert.
     */
    @Nullable
    private PrepListener prepListener;
    /**
     * Subscription to refreshObservable, alive from attachView until detach.
     */
    private Subscription refreshSubscription;

    private final ContentAlertStreamData streamData;
    private final Observable<String> refreshObservable;
    private final ContentAlertInteractor alertInteractor;
    private final ContentAlertService alertService;
    private final SharedPreferences prefs;

    public ContentAlertPresenter(ContentAlertStreamData streamData,
                                 Observable<String> refreshObservable,
                                 ContentAlertInteractor alertInteractor,
                                 ContentAlertService alertService,
                                 SharedPreferences prefs) {
        this.streamData = streamData;
        this.refreshObservable = refreshObservable;
        this.alertInteractor = alertInteractor;
        this.alertService = alertService;
        this.prefs = prefs;
    }

    /**
     * Whether a content alert may be shown at the given time: inside its display period and not past
     * the end of its alert period.
     */
    public static boolean isAlertShowable(ContentAlert alert, DateTime now) {
        // Both tests must pass: shouldShowAlert's own rule and, when an end is present, the end of
        // alert display. isBefore is strict, so an alert is hidden from the exact end instant on.
        final Optional<DateTime> endAlert = alert.getEndAlertDisplay();
        return AppAlerts.shouldShowAlert(alert, now) && (!endAlert.isPresent() || now.isBefore(endAlert.get()));
    }

    @Override
    public void launchAlert() {
        final ContentAlert alert = streamData.getAlert();
        final AppAlertView view = viewRef.get();
        if (alert != null && view != null) {
            view.launchUri(alert.getTargetUri());
        }
    }

    @Override
    public void dismissAlert() {
        final MlnUri contentUri = streamData.getContentUri();
        // The last-access time is stored only when the service finds a target for the uri; the
        // alert is cleared either way.
        if (contentUri != null) {
            final Optional<Subcategory> target = alertService.getAlertTarget(contentUri);
            if (target.isPresent()) {
                Persistence.setContentLastAccessed(prefs, target.get().getId(), System.currentTimeMillis());
            }
        }
        clearAlert();
    }

    // Preparable
    @Override
    public void prepare(@NonNull PrepListener listener) {
        // A showable cached alert completes the prep at once. Otherwise the stale alert is
        // dropped, the listener is kept, and the prep is reported as backgrounded until onAlerts
        // or clearAlert answers.
        final ContentAlert oldAlert = streamData.getAlert();
        if (oldAlert != null && isAlertShowable(oldAlert, DateTime.now())) {
            showAlert(oldAlert);
            listener.onPrepComplete();
        } else {
            streamData.setAlert(null);
            prepListener = listener;
            listener.onPrepBackgrounded();
        }
        // Runs in both branches, so a cached alert is also checked against the latest answer.
        requestAlertUpdate();
    }

    @Override
    public void cancelPrepare() {
        alertInteractor.cancelRequest();
    }

    // ListPresenter
    @Override
    public void attachView(AppAlertView view) {
        // Detaching first drops the old refresh subscription and request, so a view swap does not
        // leave two subscriptions running.
        if (viewRef.get() != null) detach();
        viewRef = new WeakReference<>(view);
        final ContentAlert alert = streamData.getAlert();
        if (alert != null && isAlertShowable(alert, DateTime.now())) {
            showAlert(alert);
        } else {
            // A showable cached alert is shown without asking; otherwise the answer to this
            // request will show the alert or remove the cell.
            requestAlertUpdate();
        }
        // Every refresh event starts a new request; the emitted string is not used.
        refreshSubscription = refreshObservable.subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                requestAlertUpdate();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Timber.e(throwable, "Refresh subscription in content alert failed");
            }
        });
    }

    @Override
    public void detach() {
        viewRef = new WeakReference<>(null);
        if (refreshSubscription != null) {
            refreshSubscription.unsubscribe();
            refreshSubscription = null;
        }
        // Also cancels a request started by prepare.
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

    // ContentAlertInteractor.Receiver
    @Override
    public void onAlerts(List<ContentAlert> alerts) {
        // Alerts are tested in the order given and the first showable one wins; e.g. [expired, A,
        // B] shows A and ignores B.
        final DateTime now = DateTime.now();
        ContentAlert shown = null;
        for (ContentAlert alert : alerts) {
            if (isAlertShowable(alert, now)) {
                shown = alert;
                break;
            }
        }
        // No showable alert is handled like no alerts at all: the cell removes itself.
        if (shown == null) {
            Timber.d("No content alert is showable now");
            clearAlert();
        } else {
            streamData.setAlert(shown);
            showAlert(shown);
            completePrepListener();
        }
    }

    @Override
    public void onNoAlertsVisible() {
        clearAlert();
    }

    // helpers
    private void requestAlertUpdate() {
        final MlnUri contentUri = streamData.getContentUri();
        if (contentUri == null) {
            // Without a content uri there is nothing to ask for, so the cell is removed.
            onNoAlertsVisible();
        } else {
            alertInteractor.requestAlerts(contentUri, this);
        }
    }

    private void showAlert(ContentAlert alert) {
        final AppAlertView view = viewRef.get();
        if (view != null) {
            view.setAlertTitle(alert.getTitle());
            view.setBackground(alert.getBackgroundImageUri().orNull());
            view.setSeverity(getSeverity(alert.getStyle()));
            // Only weather articles get the weather icon; any other type, null included, gets the
            // news icon.
            view.setIcon(Article.Type.WEATHER.equals(alert.getType()) ? AppAlertView.Icon.WEATHER : AppAlertView.Icon.NEWS);
        }
    }

    @Nullable
    private static AppAlertView.Severity getSeverity(@Nullable Article.Style style) {
        if (style == null) {
            return null;
        }
        switch (style) {
            case WARNING:
                return AppAlertView.Severity.HIGH;
            case IMPORTANT:
                return AppAlertView.Severity.MEDIUM;
            default:
                return null;
        }
    }

    private void clearAlert() {
        streamData.setAlert(null);
        // Dropping the listener means a backgrounded prepare is never completed once the cell is
        // cleared.
        prepListener = null;
        // removed after the adapter's current pass (the answer may come while the cell is prepared)
        AndroidSchedulers.mainThread().createWorker().schedule(new Action0() {
            @Override
            public void call() {
                try {
                    // An IllegalArgumentException from removeSelf is taken to mean the cell has
                    // already left the stream, e.g. when clearAlert runs twice before the first
                    // removal, and is only logged.
                    streamData.removeSelf();
                } catch (IllegalArgumentException e) {
                    Timber.d("Content alert already removed from the stream");
                }
            }
        });
    }

    /**
     * Fires the listener at most once, since it is nulled after the call.
     */
    private void completePrepListener() {
        if (prepListener != null) {
            prepListener.onPrepComplete();
            prepListener = null;
        }
    }

    public static class Factory implements StreamAdapter.PresenterFactory<ContentAlertStreamData, AppAlertView, AlertPresenter> {
        private final ContentAlertService service;
        private final Observable<String> refreshObservable;
        private final SharedPreferences prefs;

        public Factory(ContentAlertService service, Observable<String> refreshObservable, SharedPreferences prefs) {
            this.service = service;
            this.refreshObservable = refreshObservable;
            this.prefs = prefs;
        }

        @Override
        public boolean canCreate(ContentAlertStreamData data) {
            return true;
        }

        @Override
        public ContentAlertPresenter createPresenter(ContentAlertStreamData data) {
            // Each presenter gets its own interactor instance, while the service, the refresh
            // stream and the preferences are shared by all.
            return new ContentAlertPresenter(data, refreshObservable,
                    new ContentAlertInteractor.Impl(service, prefs), service, prefs);
        }
    }
}
