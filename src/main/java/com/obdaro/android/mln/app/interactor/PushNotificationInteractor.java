/*
 * Forwards each message of a push Observable to a single Receiver on the main thread while
 * monitoring lasts. monitorAlerts ends any earlier monitoring before it subscribes, so only the
 * latest receiver gets messages, and endMonitoring unsubscribes. The receiver is held weakly, so
 * monitoring does not keep it alive; once it has been collected, messages are dropped silently.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.mln.content.data.PushMessage;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Tells a receiver (on the main thread) about each push message that arrives while it is monitoring.
 */
public interface PushNotificationInteractor {

    void monitorAlerts(Receiver receiver);

    void endMonitoring();

    interface Receiver {
        void onNewPush(PushMessage message);
    }

    class Impl implements PushNotificationInteractor {
        private final Observable<PushMessage> pushObservable;
        private Subscription subscription = null;

        public Impl(Observable<PushMessage> pushObservable) {
            this.pushObservable = pushObservable;
        }

        @Override
        public void monitorAlerts(Receiver receiver) {
            endMonitoring();
            // Only this weak reference is captured. If the receiver is collected before
            // endMonitoring, each message is skipped, but the subscription itself stays open.
            final WeakReference<Receiver> receiverRef = new WeakReference<>(receiver);
            subscription = pushObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<PushMessage>() {
                        @Override
                        public void call(PushMessage message) {
                            final Receiver target = receiverRef.get();
                            if (target != null) {
                                target.onNewPush(message);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // An error ends the subscription. It is only logged, the receiver is
                            // not told, and nothing resubscribes until monitorAlerts is called
                            // again.
                            Timber.e(throwable, "Push notification monitoring failed");
                        }
                    });
        }

        @Override
        public void endMonitoring() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }
    }
}
