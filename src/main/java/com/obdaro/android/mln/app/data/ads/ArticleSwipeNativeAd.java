package com.obdaro.android.mln.app.data.ads;

import okhttp3.HttpUrl;

/**
 * A native ad shown as a page between articles or gallery pages.
 */
public interface ArticleSwipeNativeAd extends NativeAd {
	HttpUrl getImageUri();
}
