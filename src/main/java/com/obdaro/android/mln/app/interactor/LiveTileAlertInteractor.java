/*
 * Fetches at most one live tile alert per request. requestLiveTileAlert cancels any pending
 * request, makes the service call lazily on an io thread, keeps only the first alert it emits
 * (wrapped in an Optional, or absent when none is emitted) and delivers the result on the main
 * thread through a KeyedSingleSubscriber keyed by the AlertReceiver. Both empty outcomes, a stream
 * without items and an error, reach onNoAlertFound, so the receiver is never handed an exception.
 * The subscription field is cleared by cancelRequest and by each result callback.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.LiveTileAlert;
import com.google.common.base.Optional;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Asks the app's live tile service (setting LIVE_TILE_URL) for the current live tile alert.
 */
public interface LiveTileAlertInteractor {

    void requestLiveTileAlert(AlertReceiver receiver);

    void cancelRequest();

    interface AlertReceiver {
        void onLiveTileAlert(LiveTileAlert alert);

        void onNoAlertFound();
    }

    class Impl implements LiveTileAlertInteractor,
            KeyedSingleSubscriber.Receiver<LiveTileAlertInteractor.AlertReceiver, Optional<LiveTileAlert>> {
        private final AppAlertService service;
        private Subscription subscription = null;

        public Impl(AppAlertService service) {
            this.service = service;
        }

        @Override
        public void requestLiveTileAlert(AlertReceiver receiver) {
            // Cancelling first means a receiver from an earlier call gets no late alert once a new
            // request starts.
            cancelRequest();
            // deferred: a missing live tile url fails inside the stream and ends as "no alert"
            subscription = Observable.defer(new Func0<Observable<LiveTileAlert>>() {
                        @Override
                        public Observable<LiveTileAlert> call() {
                            // Because this runs inside defer, the call happens at subscription
                            // time on the io scheduler set below, and not on the caller's thread.
                            return service.getLiveTileAlert();
                        }
                    })
                    .map(new Func1<LiveTileAlert, Optional<LiveTileAlert>>() {
                        @Override
                        public Optional<LiveTileAlert> call(LiveTileAlert alert) {
                            // The Optional wrapping lets firstOrDefault emit absent() for a stream
                            // that completes empty. Without it, toSingle would fail with no item,
                            // and the case would be logged as an error.
                            return Optional.of(alert);
                        }
                    })
                    .firstOrDefault(Optional.<LiveTileAlert>absent())
                    .toSingle()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
        }

        @Override
        public void cancelRequest() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }

        @Override
        public void onSuccess(AlertReceiver receiver, Optional<LiveTileAlert> alert) {
            // Cleared on completion so that a later cancelRequest does not act on a finished
            // request.
            subscription = null;
            if (alert.isPresent()) {
                receiver.onLiveTileAlert(alert.get());
            } else {
                receiver.onNoAlertFound();
            }
        }

        @Override
        public void onError(AlertReceiver receiver, Throwable error) {
            subscription = null;
            Timber.w(error, "Unable to load the live tile alert");
            receiver.onNoAlertFound();
        }
    }
}
