package com.obdaro.android.mln.app.data.ads;

/**
 * Told what happens to a full-screen native ad (the app open ad).
 */
public interface NativeAdListener {
	void adShown();

	void adClicked();

	void adCloseRequested();
}
