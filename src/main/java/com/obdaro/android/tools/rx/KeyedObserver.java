package com.obdaro.android.tools.rx;

import java.lang.ref.WeakReference;

import rx.Observer;

import timber.log.Timber;

/**
 * Wrapper for a Observer that keeps a WeakReference to both a source object and the Observer.
 */
public class KeyedObserver<KEY, DATA> implements Observer<DATA> {

	private final WeakReference<Receiver<KEY, DATA>> receiverRef;
	private final WeakReference<KEY> keyRef;

	public static <K,D> KeyedObserver<K,D> create(Receiver<K,D> receiver, K key) {
		return new KeyedObserver<>(
				new WeakReference<>(receiver),
				new WeakReference<>(key)
		);
	}

	public KeyedObserver(WeakReference<Receiver<KEY, DATA>> receiverRef, WeakReference<KEY> keyRef) {
		this.receiverRef = receiverRef;
		this.keyRef = keyRef;
	}

	@Override
	public void onCompleted() {
		Receiver<KEY, DATA> receiver = receiverRef.get();
		KEY key = keyRef.get();
		if (receiver != null && key != null) {
			receiver.onCompleted(key);
		}
	}

	@Override
	public void onError(Throwable e) {
		Receiver<KEY, DATA> receiver = receiverRef.get();
		KEY key = keyRef.get();
		if (receiver != null && key != null) {
			try {
				receiver.onError(key, e);
			} catch (Exception millerTime) {
				Timber.e(millerTime, "Failed while calling Receiver's onError with key %s", key);
				Timber.w(e, "Original error that was sent to receiver");
			}
		}
	}

	@Override
	public void onNext(DATA data) {
		Receiver<KEY, DATA> receiver = receiverRef.get();
		KEY key = keyRef.get();
		if (receiver != null && key != null) {
			receiver.onNext(key, data);
		}
	}

	public static interface Receiver<KEY, DATA> {
		void onNext(KEY keyRef, DATA data);
		void onError(KEY keyRef, Throwable e);

		/**
		 * Called on Complete.  Note that if your KEY is "empty" for any reason this method may not be called.
		 */
		void onCompleted(KEY keyRef);
	}
}
