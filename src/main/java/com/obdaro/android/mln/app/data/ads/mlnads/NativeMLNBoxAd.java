/*
 * Adapts an MlnAd to the NativeBoxAd contract used by the stream. The image URL is parsed once at
 * construction, and both impressions and clicks are reported through MlnAdMetricServiceUtils.
 * getStreamData wraps this object itself in an MlnAdStreamData, so the adapter can reach the ad
 * again through getAd.
 */
package com.obdaro.android.mln.app.data.ads.mlnads;

import android.content.Context;

import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdMetricServiceUtils;
import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;

import okhttp3.HttpUrl;

public class NativeMLNBoxAd implements NativeBoxAd {

    MlnAd nativeAd;
    HttpUrl imageUrl;

    public NativeMLNBoxAd(MlnAd nativeAd) {
        this.nativeAd = nativeAd;
        // HttpUrl.parse returns null for a malformed string, which leaves getImageUri returning
        // null.
        this.imageUrl = HttpUrl.parse(this.nativeAd.getImageUrl());
    }

    @Override
    public HttpUrl getImageUri() {
        return imageUrl;
    }

    @Override
    public BaseAdStreamData getStreamData(boolean useWideLayout, StreamData.Remover remover) {
        // useWideLayout is not passed on, because MlnAdStreamData always sends false as the wide
        // flag.
        return new MlnAdStreamData(this, remover);
    }


    @Override
    public void recordImpression(Context context) {
        MlnAdMetricServiceUtils.logAdagogoImpression(context, nativeAd);
    }

    @Override
    public void handleClick(Context context, String clickedComponent) {
        // A click is only logged; no screen is opened from here.
        MlnAdMetricServiceUtils.logAdagogoClick(context, nativeAd);
    }

    public MlnAd getNativeAd() {
        return nativeAd;
    }

    public static class MlnAdStreamData extends BaseAdStreamData {
        private final NativeMLNBoxAd ad;

        public MlnAdStreamData(NativeMLNBoxAd ad, StreamData.Remover remover) {
            // The underlying ad's id keys the stream item.
            super(remover, ad.getNativeAd().getId(), false);
            this.ad = ad;
        }

        public NativeMLNBoxAd getAd() {
            return ad;
        }
    }
}
