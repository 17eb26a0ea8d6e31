/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): an interstitial that serves no ads.
 * Each request answers onAdFailed on the main thread; it is never ready, so display() shows nothing.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener interstitialAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdKeyword(String adKeyword) {
    }

    public void setInterstitialAdSize(FullscreenAdSize adSize) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.interstitialAdListener = listener;
    }

    public void setMraidListener(MRAIDListener mraidListener) {
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
    }

    public void requestAd(AdRequest adRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final InterstitialAdListener listener = interstitialAdListener;
                if (listener != null) {
                    listener.onAdFailed();
                }
            }
        });
    }

    public boolean isAdReady() {
        return false;
    }

    public void display() {
        // never ready: nothing to show
    }

    public void cleanUp() {
        handler.removeCallbacksAndMessages(null);
        interstitialAdListener = null;
    }
}
