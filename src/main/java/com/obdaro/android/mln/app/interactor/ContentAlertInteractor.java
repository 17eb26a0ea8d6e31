/*
 * Fetches content alerts for an alert URI and hands them to a caller-supplied Receiver on the
 * Android main thread. Impl finds the subcategory the URI targets and reads that subcategory's
 * last-accessed time from SharedPreferences. It then asks ContentAlertService for alerts newer
 * than that time and collects them into one list. One in-flight Subscription is kept as shared
 * state, and a new request or cancelRequest unsubscribes it. Results return through the
 * KeyedSingleSubscriber callbacks onSuccess and onError, which turn an empty list or any error
 * into onNoAlertsVisible.
 */
package com.obdaro.android.mln.app.interactor;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.alerts.ContentAlert;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;

import java.util.List;
import java.util.NoSuchElementException;

import org.joda.time.DateTime;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public interface ContentAlertInteractor {

    void requestAlerts(@NonNull MlnUri contentAlert, Receiver receiver);

    void cancelRequest();

    interface Receiver {
        void onAlerts(List<ContentAlert> alerts);

        void onNoAlertsVisible();
    }

    class Impl implements ContentAlertInteractor, KeyedSingleSubscriber.Receiver<ContentAlertInteractor.Receiver, List<ContentAlert>> {

        private final ContentAlertService alertService;
        private final SharedPreferences prefs;

        /**
         * The pending alert request; null until a request subscribes, and again after
         * cancelRequest.
         */
        private Subscription subscription = null;

        public Impl(ContentAlertService alertService, SharedPreferences prefs) {
            this.alertService = alertService;
            this.prefs = prefs;
        }

        @Override
        public void requestAlerts(@NonNull MlnUri contentAlert, final Receiver receiver) {
            // Dropping the previous subscription first means only the latest request can reach a
            // receiver.
            if (subscription != null) {
                subscription.unsubscribe();
            }
            Optional<Subcategory> alertSubcat = alertService.getAlertTarget(contentAlert);
            if (alertSubcat.isPresent()) {
                String subcatId = alertSubcat.get().getId();
                // The stored last-access time bounds the query, so only alerts newer than the
                // user's last visit to that subcategory are fetched.
                long newerThanTimestamp = Persistence.getContentLastAccessed(prefs, subcatId);
                // toList gathers every emitted alert into one list, so the receiver gets a single
                // callback rather than one per alert.
                subscription = alertService.getAlerts(contentAlert, DateTime.now(), newerThanTimestamp)
                         .toList()
                         .toSingle()
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribe(KeyedSingleSubscriber.create(this, receiver));
            }
            else {
                // Without a target subcategory no alerts can apply, so the receiver is answered at
                // once and no subscription is made.
                receiver.onNoAlertsVisible();
            }
        }

        @Override
        public void cancelRequest() {
            if (subscription != null) {
                subscription.unsubscribe();
                // Nulling the field makes a repeated cancel a no-op.
                subscription = null;
            }
        }

        @Override
        public void onSuccess(Receiver receiver, List<ContentAlert> alerts) {
            if (alerts.isEmpty()) {
                receiver.onNoAlertsVisible();
            }
            else {
                receiver.onAlerts(alerts);
            }
        }

        @Override
        public void onError(Receiver receiver, Throwable throwable) {
            // NoSuchElementException is not logged, but every failure, logged or not, still ends
            // in onNoAlertsVisible.
            if (!(throwable instanceof NoSuchElementException)) {
                Timber.w(throwable, "Failed when attempting to get alerts for receiver %s", receiver);
            }
            receiver.onNoAlertsVisible();
        }
    }
}
