/*
 * Delivers the result of an RxJava single to a receiver callback together with a key, holding both
 * the receiver and the key only through weak references. If either has been garbage collected by
 * the time the single finishes, the result is dropped without notice, so callers must keep strong
 * references elsewhere.
 */
package com.obdaro.android.tools.rx;

import java.lang.ref.WeakReference;

import rx.SingleSubscriber;

import timber.log.Timber;

public class KeyedSingleSubscriber<KEY, VALUE> extends SingleSubscriber<VALUE> {

	public static interface Receiver<KEY, VALUE> {
		void onSuccess(KEY key, VALUE value);
		void onError(KEY key, Throwable error);
	}

	private final WeakReference<Receiver<KEY, VALUE>> receiverRef;
	private final WeakReference<KEY> keyRef;

	/**
	 * Wraps the receiver and key in fresh weak references for the constructor.
	 */
	public static <K,D> KeyedSingleSubscriber<K,D> create(Receiver<K,D> receiver, K key) {
		return new KeyedSingleSubscriber<>(
				new WeakReference<>(receiver),
				new WeakReference<>(key)
		);
	}

	public KeyedSingleSubscriber(WeakReference<Receiver<KEY, VALUE>> receiverRef, WeakReference<KEY> keyRef) {

		this.receiverRef = receiverRef;
		this.keyRef = keyRef;
	}

	@Override
	public void onSuccess(VALUE value) {
		Receiver<KEY, VALUE> receiver = receiverRef.get();
		KEY key = keyRef.get();
		if (receiver != null && key != null) {
			receiver.onSuccess(key, value);
		}
	}

	@Override
	public void onError(Throwable error) {
		Receiver<KEY, VALUE> receiver = receiverRef.get();
		KEY key = keyRef.get();
		if (receiver != null && key != null) {
			// An exception thrown by the receiver's error handler is logged, along with the
			// original error, instead of being passed on.
			try {
				receiver.onError(key, error);
			} catch (Exception millerTime) {
				Timber.e(millerTime, "Failed when attempting to call Receiver's onError with key %s", key);
				Timber.w(error, "Original Error sent to receiver");
			}
		}

	}
}
