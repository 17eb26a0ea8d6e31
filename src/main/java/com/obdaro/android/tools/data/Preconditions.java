/*
 * Thread checks that throw IllegalStateException with the given message; checkNotNull forwards to
 * Guava.
 */
package com.obdaro.android.tools.data;

import android.os.Looper;

/**
 * Thread checks on top of Guava's {@link com.google.common.base.Preconditions}.
 */
public enum Preconditions {
	;

	public static void checkOnMainThread() {
		checkOnMainThread("Must be called on the main thread");
	}

	public static void checkOnMainThread(String message) {
		if (!isMainThread()) {
			throw new IllegalStateException(message);
		}
	}

	public static void checkNotMainThread(String message) {
		if (isMainThread()) {
			throw new IllegalStateException(message);
		}
	}

	public static <T> T checkNotNull(T reference) {
		return com.google.common.base.Preconditions.checkNotNull(reference);
	}

	private static boolean isMainThread() {
		// Threads without a Looper have a null myLooper, so they count as not the main thread.
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
