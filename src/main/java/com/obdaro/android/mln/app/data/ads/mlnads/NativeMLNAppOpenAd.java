/*
 * Adapts an MlnAd to the app-open ad contract. The image URL is parsed once when the object is
 * built. Impressions are logged through the ad metric utilities, and a click starts
 * LauncherActivity with an intent built for this ad.
 */
package com.obdaro.android.mln.app.data.ads.mlnads;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdMetricServiceUtils;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;

import okhttp3.HttpUrl;

public class NativeMLNAppOpenAd implements AppOpenNativeAd {

    MlnAd nativeAd;
    HttpUrl imageUrl;

    public NativeMLNAppOpenAd(MlnAd nativeAd) {
        this.nativeAd = nativeAd;
        // Parsed once here; HttpUrl.parse gives null for an unparseable string.
        this.imageUrl = HttpUrl.parse(this.nativeAd.getImageUrl());
    }

    @Override
    public String getCallToAction() {
        return nativeAd.getCallToActionDescription();
    }

    @Override
    public HttpUrl getImageUri() {
        return imageUrl;
    }

    @Override
    public void recordImpression(Context context) {
        MlnAdMetricServiceUtils.logAdagogoImpression(context, nativeAd);
    }

    @Override
    public void handleClick(Context context, String clickedComponent) {
        // The click is handed to LauncherActivity, and no click metric is logged in this method.
        Intent intent = LauncherActivity.newIntent(context, nativeAd);
        context.startActivity(intent);
    }
}
