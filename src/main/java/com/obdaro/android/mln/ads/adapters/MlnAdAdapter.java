/*
 * Serves banner ads from the app's own ad service, using an AdagogoAdapterView created in
 * initialize. makeAdRequest returns a Callable that fetches one ad for the advice and location,
 * stores it in mAd and hands it to the view; getAdView then asks the view to load it. Impressions
 * for the stored ad are logged through MlnAdMetricServiceUtils at most once per ad. Lifecycle
 * calls only log, and getAdView needs initialize to have run first.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.MlnAdRequestCallable;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.adagogo.StaticMlnAdAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class MlnAdAdapter implements BannerClientAdapter {
    private static final int DEFAULT_ROTATION_LENGTH = 15;

    private BaseClientAdapter.AdapterState mState = BaseClientAdapter.AdapterState.UNCONFIGURED;
    /**
     * Null until initialize; getAdView and a filled request both use it.
     */
    private AdagogoAdapterView mAdView = null;
    private MlnAd mAd = null;
    private WeakReference<Activity> wActivity = null;
    private ImmutableMap<String, String> mRequestAdviceCopy = null;
    private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;

    @Override
    public void configure() {
        Timber.d("configure");
        mState = BaseClientAdapter.AdapterState.UNINITIALIZED;
    }

    @Override
    public void resume() {
        Timber.d("resume ad");
    }

    @Override
    public void pause() {
        Timber.d("pause ad");
    }

    @Override
    public void destroy() {
        Timber.d("destroy");
    }

    @Override
    public View getAdView() {
        Timber.d("getAdView");
        // Every call asks the view to load its current ad before returning it.
        mAdView.loadAd();
        return mAdView;
    }

    @Override
    public String getDebugId() {
        // The tag is "Adagogo-" plus the id of the last filled ad, or "Adagogo-empty" before any
        // fill; getActiveNetworkName returns the same text.
        final StringBuffer tag = new StringBuffer("Adagogo-");
        if (mAd != null) {
            tag.append(mAd.getId());
        } else {
            tag.append("empty");
        }
        return tag.toString();
    }

    @Override
    public String getDescription() {
        return "Adagogo Adapter";
    }

    @Override
    public int getDisplayInterval() {
        Timber.d("getDisplayInterval");
        return mDisplayInterval;
    }

    @Override
    public BaseClientAdapter.AdapterState getState() {
        return mState;
    }

    @Override
    public void initialize(Activity activity) {
        Timber.d("initialize");
        Preconditions.checkNotNull(activity);
        // The rotation length comes from its own setting, parsed from a string, and defaults to 15
        // when absent.
        mDisplayInterval = (Integer) MobileLocalNews.getSettingRetriever()
                .getSettingForKey("MLN_AD_ROTATION_LENGTH",
                        RxDataUtils.STRING_AS_INTEGER).or(DEFAULT_ROTATION_LENGTH);

        mAdView = new AdagogoAdapterView(activity);
        wActivity = new WeakReference<>(activity);
        mState = BaseClientAdapter.AdapterState.READY;
    }

    @Override
    public String getActiveNetworkName() {
        return getDebugId();
    }

    @Override
    public Callable<BaseClientAdapter.AdResponse> makeAdRequest(AppAdvisor appAdvisor,
                                   Map<String, String> advice, Location location) {
        Timber.d("makeAdRequest");
        // The activity is taken from the weak reference when the request is made, not when the
        // callable runs. If it was already gone, the callable answers NOT_FILLED without setting
        // BUSY.
        final Activity activity = wActivity.get();
        final AdAdvisor advisor = new StaticMlnAdAdvisor(advice, location);
        final Callable<BaseClientAdapter.AdResponse> callable = new Callable<BaseClientAdapter.AdResponse>() {
            @Override
            public BaseClientAdapter.AdResponse call() throws Exception {
                BaseClientAdapter.AdResponse adResponse = BaseClientAdapter.AdResponse.NOT_FILLED;
                try {
                    if (activity != null) {
                        mState = BaseClientAdapter.AdapterState.BUSY;
                        final String catId = MoreObjects.firstNonNull(advisor.getAdRequestParams().get(MLNAdvice.CATEGORY_ID), "-1");
                        final String subcatId = MoreObjects.firstNonNull(advisor.getAdRequestParams().get(MLNAdvice.SUBCATEGORY_ID), "-1");
                        // Both ids "0" select the front-page banner type; anything else, including
                        // the "-1" defaults for missing keys, selects RETINA_BANNER.
                        MlnAdType type = "0".equals(catId) && "0".equals(subcatId) ? MlnAdType.MOBILE_FRONT_BANNER : MlnAdType.RETINA_BANNER;
                        final MlnAdRequestCallable mlnAdRequestCallable =
                                new MlnAdRequestCallable(activity,
                                        advisor,
                                        type,
                                        null);
                        // A direct executor service runs the fetch on the thread calling submit,
                        // so future.get() returns at once with the finished result.
                        ListenableFuture<Optional<MlnAd>> future =
                                MoreExecutors.newDirectExecutorService().submit(mlnAdRequestCallable);
                        final Optional<MlnAd> oAd = future.get();
                        // An empty Optional leaves adResponse NOT_FILLED and keeps the previous
                        // mAd and view content.
                        if (oAd.isPresent()) {
                            final MlnAd ad = oAd.get();
                            Timber.d("got ad! Campaign:" + ad.getId());
                            mAd = ad;
                            mAdView.setAd(ad);
                            adResponse = BaseClientAdapter.AdResponse.FILLED;
                        } else {
                            Timber.d("did not get ad!");
                        }
                    }
                } catch (Exception e) {
                    Timber.d("Exception in adagogo adapter: " + e);
                }
                mState = BaseClientAdapter.AdapterState.READY;
                return adResponse;
            }
        };
        return callable;
    }

    @Override
    public void onImpression() {
        Timber.d("onImpression");
        final Activity activity = wActivity.get();
        // The sent flag on the ad keeps repeated onImpression calls for the same ad from logging
        // more than once.
        if (activity != null && mAd != null && !mAd.hasImpressionBeenSent()) {
            MlnAdMetricServiceUtils.logAdagogoImpression(activity, mAd);
            mAd.setImpressionSent(true);
        }
    }
}
