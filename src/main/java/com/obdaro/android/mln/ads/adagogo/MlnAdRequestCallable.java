/*
 * Runs one blocking ad request. call() builds an MlnAdRequest from the advisor's current params
 * and location, takes the first ad of a filled response, and reports the outcome both through the
 * optional callback and as its return value.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * Asks the app's own ad server for one ad of a type, with the advisor's targeting (blocking),
 * and tells the optional callback the outcome.
 */
public class MlnAdRequestCallable implements Callable<Optional<MlnAd>> {
    private static final String TAG = MlnAdRequestCallable.class.getSimpleName();

    /**
     * Held weakly so a queued request does not keep an Activity alive; if the context has been
     * collected, call() makes no request and reports no ad.
     */
    private final WeakReference<Context> wContext;
    private final AdAdvisor advisor;
    private final MlnAdType adType;
    @Nullable
    private final MlnAdRequestCallback callback;

    public MlnAdRequestCallable(Context context, AdAdvisor advisor, MlnAdType adType,
                                @Nullable MlnAdRequestCallback callback) {
        this.wContext = new WeakReference<>(context);
        this.advisor = advisor;
        this.adType = adType;
        this.callback = callback;
    }

    @Override
    public Optional<MlnAd> call() {
        Optional<MlnAd> result = Optional.absent();
        final Context context = wContext.get();
        if (context != null) {
            final MlnAdRequest request = MlnAdRequest.createRequest(adType,
                    advisor.getAdRequestParams(), advisor.getLocation());
            final MlnAdResponse response = request.getResponse(context);
            Timber.d("%s: %s -> %s", TAG, request, response);
            if (response.wasFilled()) {
                result = Optional.of(response.getAds().get(0));
            }
        } else {
            Timber.d("%s: no context left to request a %s ad", TAG, adType);
        }

        // The callback runs on the thread that executes call(), and it receives onNoAdsReceived()
        // for a lost context as well as for an unfilled or failed request.
        if (callback != null) {
            if (result.isPresent()) {
                callback.onAdsReceived(result.get());
            } else {
                callback.onNoAdsReceived();
            }
        }
        return result;
    }
}
