/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): a banner view that serves no ads.
 * Each request answers onNoAdReturned on the main thread; cancelAdRequest withdraws a pending answer.
 */
package com.garrotor.advert;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, String requestUrl) {
        super(context);
    }

    public void setAdKeyword(String adKeyword) {
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdClickedListener(AdClickedListener adClickedListener) {
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
    }

    /**
     * The real SDK requests an ad here; this ignores the request and withdraws any earlier answer
     * still pending, so at most one onNoAdReturned is ever queued.
     */
    public void requestAd(AdRequest adRequest) {
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AdListener listener = adListener;
                if (listener != null) {
                    listener.onNoAdReturned(new AdResponse(false));
                }
            }
        });
    }

    public void cancelAdRequest() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void setBackgroundTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }
}
