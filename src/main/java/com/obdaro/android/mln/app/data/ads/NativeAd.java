/*
 * Ads record impressions and handle clicks on a named component, each given a Context.
 */
package com.obdaro.android.mln.app.data.ads;

import android.content.Context;

public interface NativeAd {
	void recordImpression(Context context);
	void handleClick(Context context, String clickedComponent);
}
