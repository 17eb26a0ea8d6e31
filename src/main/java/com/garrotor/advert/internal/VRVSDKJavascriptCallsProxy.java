/*
 * Wraps another implementation of the same JavaScript bridge interface and forwards each call only
 * while a per-second budget remains; otherwise it drops the call with a debug log. The six general
 * bridge methods share one counter and window, so heavy use of one method also blocks the others.
 * sendScrollDataEvent has its own counter with a higher limit. Rejected calls never reach the
 * delegate, so this class does not invoke their JavaScript callbacks.
 */
package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.VRVSDKJavascriptInterface;

public class VRVSDKJavascriptCallsProxy implements VRVSDKJavascriptInterface {
	private static final short MAX_CALLS_PER_SECOND = 25;
	private static final short MAX_SCROLL_CALLS_PER_SECOND = 60;

	private VRVSDKJavascriptInterface delegate;
	private int callCount = 0;
	private long windowStartMillis = 0;
	private int scrollCallCount = 0;
	private long scrollWindowStartMillis = 0;

	public VRVSDKJavascriptCallsProxy(VRVSDKJavascriptInterface obj) {
		delegate = obj;
	}

	/**
	 * Uses a fixed one-second window: the first call at least 1000 ms after the window start opens
	 * a new window and resets the count. The count is incremented before the strict comparison, so
	 * 24 calls pass per window and the 25th onward are refused until the window rolls over.
	 */
	private boolean allowCall() {
		long nowMillis = System.currentTimeMillis();
		if (nowMillis - windowStartMillis >= 1000) {
			windowStartMillis = nowMillis;
			callCount = 0;
		}

		callCount++;
		if (callCount < MAX_CALLS_PER_SECOND) {
			return true;
		}
		Logger.logDebug("VRVSDK ignoring call (too many calls per second!)");
		return false;
	}

	/**
	 * Works like allowCall but keeps its own window and count, so 59 scroll events pass per
	 * window.
	 */
	private boolean allowScrollCall() {
		long nowMillis = System.currentTimeMillis();
		if (nowMillis - scrollWindowStartMillis >= 1000) {
			scrollWindowStartMillis = nowMillis;
			scrollCallCount = 0;
		}

		scrollCallCount++;
		if (scrollCallCount < MAX_SCROLL_CALLS_PER_SECOND) {
			return true;
		}
		Logger.logDebug("VRVSDK ignoring call (too many calls per second!)");
		return false;
	}

	@Override
	@JavascriptInterface
	public void canOpen(String url, String js_callback) {
		if (allowCall()) {
			delegate.canOpen(url, js_callback);
		}
	}

	@Override
	@JavascriptInterface
	public void share(String service, String text, String url, String imageUrl, String js_callback) {
		if (allowCall()) {
			delegate.share(service, text, url, imageUrl, js_callback);
		}
	}

	@Override
	@JavascriptInterface
	public void scheduleLocalNotification(String text, String dateString, String js_callback) {
		if (allowCall()) {
			delegate.scheduleLocalNotification(text, dateString, js_callback);
		}
	}

	@Override
	@JavascriptInterface
	public void setWindowTransparent(String js_callback) {
		if (allowCall()) {
			delegate.setWindowTransparent(js_callback);
		}
	}

	@Override
	@JavascriptInterface
	public void onSubscribeScrollDataListener(String js_callback) {
		if (allowCall()) {
			delegate.onSubscribeScrollDataListener(js_callback);
		}
	}

	@Override
	@JavascriptInterface
	public void onUnsubscribeScrollDataListener(String js_callback) {
		if (allowCall()) {
			delegate.onUnsubscribeScrollDataListener(js_callback);
		}
	}

	@Override
	@JavascriptInterface
	public void sendScrollDataEvent(String screenSizeJSON, String scrollStateJSON) {
		if (allowScrollCall()) {
			delegate.sendScrollDataEvent(screenSizeJSON, scrollStateJSON);
		}
	}
}
