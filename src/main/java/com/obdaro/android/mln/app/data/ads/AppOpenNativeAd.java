/*
 * Extends the native ad contract with call-to-action text and an image URL.
 */
package com.obdaro.android.mln.app.data.ads;

import okhttp3.HttpUrl;

public interface AppOpenNativeAd extends NativeAd {
	String getCallToAction();
	HttpUrl getImageUri();
}
