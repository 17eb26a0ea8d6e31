/*
 * Adapts a Facebook NativeAd to the app's NativeBoxAd contract. The cover image URL is read and
 * parsed once at construction. getStreamData wraps the same ad and parsed URL in a
 * FacebookAdStreamData item for the stream adapter, keyed by the ad's id.
 */
package com.obdaro.android.mln.app.data.ads.facebook;

import android.content.Context;

import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.data.BaseAdStreamData;
import com.facebook.ads.NativeAd;

import okhttp3.HttpUrl;

public class NativeFacebookBoxAd implements NativeBoxAd{

    private final NativeAd nativeAd;
    private final HttpUrl imageUrl;


    public NativeFacebookBoxAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        // HttpUrl.parse yields null for a string it cannot parse, so getImageUri may then return
        // null.
        imageUrl = HttpUrl.parse(nativeAd.getAdCoverImage().getUrl());
    }

    @Override
    public HttpUrl getImageUri() {
        return imageUrl;
    }

    @Override
    public BaseAdStreamData getStreamData(boolean useWideLayout, StreamData.Remover remover) {
        // A new stream item is built on each call, and the wide-layout flag is passed straight
        // through to it.
        return new FacebookAdStreamData(nativeAd, imageUrl, useWideLayout, remover);
    }

    @Override
    public void recordImpression(Context context) {

    }

    @Override
    public void handleClick(Context context, String clickedComponent) {

    }

    public static class FacebookAdStreamData extends BaseAdStreamData {
        private final NativeAd ad;
        private final HttpUrl imageUrl;

        public FacebookAdStreamData(NativeAd ad, HttpUrl imageUrl, boolean isWide, StreamData.Remover remover) {
            // The ad's id keys the base stream item, together with the remover and the layout
            // flag.
            super(remover, ad.getId(), isWide);
            this.ad = ad;
            this.imageUrl = imageUrl;
        }

        public NativeAd getAd() {
            return ad;
        }

        public HttpUrl getImageUrl() {
            return imageUrl;
        }
    }
}
