package com.obdaro.android.tools.picasso;

import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

/**
 * A Picasso {@link Callback} that holds its delegate weakly, so a pending image request does not keep
 * a view holder (and its views) alive.
 */
public class WeakCallback implements Callback {

	private final WeakReference<Callback> callbackRef;

	public WeakCallback(Callback callback) {
		this.callbackRef = new WeakReference<>(callback);
	}

	@Override
	public void onSuccess() {
		final Callback callback = callbackRef.get();
		if (callback != null) {
			callback.onSuccess();
		}
	}

	@Override
	public void onError() {
		final Callback callback = callbackRef.get();
		if (callback != null) {
			callback.onError();
		}
	}
}
