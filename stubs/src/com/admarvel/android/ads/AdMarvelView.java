/*
 * Stand-in for the AdMarvel SDK (not served): an ad view that serves no ads. Each request answers
 * onRequestAd, then onFailedToReceiveAd(NO_AD_FOUND) on the main thread.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {
    public static final int NO_AD_FOUND_ERROR_CODE = 204;

    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView view, String url);

        void onClose(AdMarvelView view);

        void onExpand(AdMarvelView view);

        void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onReceiveAd(AdMarvelView view);

        void onRequestAd(AdMarvelView view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener listener;
    private boolean destroyed;

    public AdMarvelView(Activity activity, AdSize adSize) {
        super(activity);
    }

    public void setDisableAnimation(boolean disableAnimation) {
    }

    public void updateCurrentActivity(Activity activity) {
        // the stand-in keeps no activity
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the real SDK, which fetches an ad from its server, this ignores all three arguments;
     * the posted answer reads the listener when it runs and is dropped after destroy.
     */
    public void requestNewAd(Map<String, Object> targetingParams, String partnerId, String siteId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AdMarvelViewListener l = listener;
                if (l != null && !destroyed) {
                    l.onRequestAd(AdMarvelView.this);
                    l.onFailedToReceiveAd(AdMarvelView.this, NO_AD_FOUND_ERROR_CODE, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }

    public void pause(Activity activity) {
    }

    public void resume(Activity activity) {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
