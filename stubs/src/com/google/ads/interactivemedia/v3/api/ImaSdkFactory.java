/*
 * Stand-in for the Google IMA SDK (not served): an ad service, so a plain stand-in that never has an ad.
 * AdsLoader.requestAds() answers the loader's AdErrorListeners, on the main thread, with "no ad", so the
 * app plays its content straight away; no AdsManager is ever loaded.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public AdsLoader createAdsLoader(Context context) {
        return new StandInAdsLoader();
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new StandInAdDisplayContainer();
    }

    public AdsRequest createAdsRequest() {
        return new StandInAdsRequest();
    }

    static class StandInAdsLoader implements AdsLoader {
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new CopyOnWriteArrayList<>();

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        /**
         * The listener is ignored, unlike IMA, which keeps it and calls it with an AdsManager when
         * the ad response loads, so no AdsManager ever arrives here.
         */
        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
        }

        @Override
        public void requestAds(AdsRequest request) {
            // Every request fails, whatever it holds, unlike IMA, which fetches the ad tag and
            // reports either loaded ads or an error.
            final AdError error = new AdError("NO_ADS: the stand-in has no ad");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (AdErrorEvent.AdErrorListener listener : errorListeners) {
                        listener.onAdError(new AdErrorEvent() {
                            @Override
                            public AdError getError() {
                                return error;
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void contentComplete() {
        }
    }

    static class StandInAdDisplayContainer implements AdDisplayContainer {
        @Override
        public void setPlayer(VideoAdPlayer player) {
        }

        @Override
        public void setAdContainer(ViewGroup container) {
        }
    }

    static class StandInAdsRequest implements AdsRequest {
        @Override
        public void setAdTagUrl(String adTagUrl) {
        }

        @Override
        public void setAdDisplayContainer(AdDisplayContainer container) {
        }

        @Override
        public void setContentProgressProvider(ContentProgressProvider provider) {
        }
    }
}
