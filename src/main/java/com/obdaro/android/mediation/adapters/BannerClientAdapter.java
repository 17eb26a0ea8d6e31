package com.obdaro.android.mediation.adapters;

import android.location.Location;
import android.view.View;

import com.obdaro.android.mediation.AppAdvisor;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A client adapter that fills a banner slot.
 */
public interface BannerClientAdapter extends BaseClientAdapter {

    /**
     * @return a task, run off the main thread, that asks the network for an ad and answers whether it filled
     */
    Callable<AdResponse> makeAdRequest(AppAdvisor appAdvisor, Map<String, String> advice, Location location);

    /**
     * @return the view holding the filled ad; called on the main thread
     */
    View getAdView();

    /**
     * Called once the filled ad is on screen.
     */
    void onImpression();

    /**
     * @return how long, in seconds, the filled ad stays before the next rotation
     */
    int getDisplayInterval();

    String getActiveNetworkName();
}
