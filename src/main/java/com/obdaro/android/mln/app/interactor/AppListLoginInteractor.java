/*
 * Defines the tester login request and its Rx implementation. Impl runs AppList.getApps on the io
 * scheduler and gathers every AppDescription into one list. It then delivers that list, or a
 * failure, to the Receiver on the main thread. Only one request is live at a time: a new request
 * or cancelRequest unsubscribes the previous one, and a cancelled request reports nothing.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.mlndata.applist.AppList;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.network.OkNetwork;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Logs a tester in to the app directory and lists the apps the account may open.
 */
public interface AppListLoginInteractor {

    void requestApps(String username, String password, Receiver receiver);

    void cancelRequest();

    interface Receiver {
        void onLoginSuccess(List<AppDescription> apps);

        void onLoginFailed();
    }

    class Impl implements AppListLoginInteractor {
        private final OkNetwork network;
        /**
         * Null when idle, and cleared once a result or error has been delivered.
         */
        private Subscription subscription = null;

        public Impl(OkNetwork network) {
            this.network = network;
        }

        @Override
        public void requestApps(final String username, final String password, final Receiver receiver) {
            // Drops any earlier request, so its receiver is never called.
            cancelRequest();
            // defer postpones the network call until subscription, so it runs on the io thread and
            // not on the caller's.
            subscription = Observable.defer(new Func0<Observable<AppDescription>>() {
                        @Override
                        public Observable<AppDescription> call() {
                            return AppList.getApps(network, username, password);
                        }
                    })
                    .toList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<AppDescription>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Only the username is logged, never the password.
                            Timber.w(e, "App directory login failed for %s", username);
                            subscription = null;
                            receiver.onLoginFailed();
                        }

                        @Override
                        public void onNext(List<AppDescription> apps) {
                            subscription = null;
                            receiver.onLoginSuccess(apps);
                        }
                    });
        }

        @Override
        public void cancelRequest() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }
    }
}
