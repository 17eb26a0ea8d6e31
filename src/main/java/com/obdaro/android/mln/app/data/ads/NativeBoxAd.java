/*
 * Native ad with an image URL that turns itself into stream data, given a width flag and a stream
 * remover.
 */
package com.obdaro.android.mln.app.data.ads;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;

import okhttp3.HttpUrl;

public interface NativeBoxAd extends NativeAd {
	HttpUrl getImageUri();
	BaseAdStreamData getStreamData(boolean isWide, StreamData.Remover remover);
}
