/*
 * Impl waits with Observable.timer, then hands the value to the receiver on the main thread. Only
 * one delay is pending at a time, because startDelay and cancel both unsubscribe the earlier one.
 */
package com.obdaro.android.mln.app.interactor;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Hands a value back to a receiver on the main thread after a delay (e.g. an alert that starts later).
 *
 * @param <T> the type of the value handed back
 */
public interface DelayInteractor<T> {

    void startDelay(Receiver<T> receiver, T value, long delay, TimeUnit unit);

    void cancel();

    interface Receiver<T> {
        void onDelayComplete(T value);
    }

    class Impl<T> implements DelayInteractor<T> {
        private Subscription subscription = null;

        public Impl() {
        }

        @Override
        public void startDelay(Receiver<T> receiver, final T value, long delay, TimeUnit unit) {
            cancel();
            // The pending timer holds the receiver only weakly. If the receiver has been collected
            // when the timer fires, the value is silently dropped.
            final WeakReference<Receiver<T>> receiverRef = new WeakReference<>(receiver);
            // timer emits a single 0L after the delay, which is ignored.
            subscription = Observable.timer(delay, unit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long ignored) {
                            // Cleared first, so a later cancel() has nothing to unsubscribe.
                            subscription = null;
                            final Receiver<T> target = receiverRef.get();
                            if (target != null) {
                                target.onDelayComplete(value);
                            }
                        }
                    });
        }

        @Override
        public void cancel() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }
    }
}
