package com.obdaro.android.mln.ads.adagogo;

/**
 * Told the outcome of an {@link MlnAdRequestCallable}.
 */
public interface MlnAdRequestCallback {
    void onAdsReceived(MlnAd ad);

    void onNoAdsReceived();
}
