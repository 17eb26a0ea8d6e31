/*
 * Serves banner ads through a mediation view obtained from MediatorFactory, adapting it to the
 * BannerClientAdapter contract. initialize picks the ad unit id from settings and preferences and
 * builds the mediator. Lifecycle and view calls are forwarded to that mediator, so they need a
 * successful initialize first. makeAdRequest returns a Callable that attaches targeting, installs
 * a listener and starts a load on the UI thread, then blocks until the listener reports or 10000
 * ms pass. The advice of the latest request is kept in a shared field, which impression and click
 * metrics later read for category ids when backfill metrics are enabled.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.common.views.ViewUtils;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.backfill.MlnBackfillMetricUtils;
import com.obdaro.android.mln.ads.mediation.MediatorFactory;
import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

public class GoogleMediationAdapter implements BannerClientAdapter {
    private static final String DEBUG_PREFIX = "Ggl-";
    private static final int DEFAULT_ROTATION_LENGTH = 15;

    /**
     * Contract for the mediator view that MediatorFactory returns. makeAdRequest calls
     * attachMediationTargeting, then setAdListener, then loadAdRequest, in that order, and the
     * last two run on the UI thread.
     */
    public static interface GmAdAdapter {
        public void attachMediationTargeting(AppAdvisor appAdvisor,Map<String, String> requestAdviceCopy,Location location);

        void onResume();

        void onPause();

        void onDestroy();

        View getAdView();

        void loadAdRequest();

        void setAdListener(AdListener adListener);
    }

    /**
     * Goes from UNCONFIGURED to UNINITIALIZED in configure, then to READY or BUSY in initialize.
     * It is BUSY while a request is outstanding and back to READY when its callable returns;
     * destroy resets it.
     */
    private BaseClientAdapter.AdapterState mState = BaseClientAdapter.AdapterState.UNCONFIGURED;
    /**
     * Stays null until initialize finds an ad id; resume, pause, destroy, getAdView,
     * getActiveNetworkName and requests all dereference it.
     */
    private GoogleMediationAdapter.GmAdAdapter mMediatorAdaptor = null;
    /**
     * Held weakly so the adapter does not keep the activity alive; once it is collected, requests
     * answer ERROR and metrics are skipped.
     */
    private WeakReference<Activity> wActivity = null;
    /**
     * Empty rather than null so metric lookups before the first request fall back to the "-1" ids.
     */
    private ImmutableMap<String, String> mRequestAdviceCopy =
            ImmutableMap.of();
    private String mAdId = null;
    private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;
    private boolean mRecordMetrics;

    @Override
    public void configure() {
        mState = BaseClientAdapter.AdapterState.UNINITIALIZED;
    }

    @Override
    public void resume() {
        mMediatorAdaptor.onResume();
    }

    @Override
    public void pause() {
        mMediatorAdaptor.onPause();
    }

    @Override
    public void destroy() {
        mState = BaseClientAdapter.AdapterState.UNCONFIGURED;
        mMediatorAdaptor.onDestroy();
    }

    @Override
    public View getAdView() {
        return mMediatorAdaptor.getAdView();
    }

    @Override
    public String getDebugId() {
        // Builds a tag of at most 40 characters: the prefix, the network name plus a dash, then
        // the ad id without the "ca-app-pub" text, cut to fit. With no detectable network the name
        // is empty, so idLen is 40 - 4 - 1 = 35, and an id of "ca-app-pub-1234/5678" gives
        // "Ggl---1234/5678".
        final StringBuffer tag = new StringBuffer(DEBUG_PREFIX);
        String adIdToShow = MoreObjects.firstNonNull(mAdId, "NoID");
        final String networkName = getActiveNetworkName() + "-";
        tag.append(networkName);
        final int idLen = 40 - DEBUG_PREFIX.length() - networkName.length();
        adIdToShow = adIdToShow.replace("ca-app-pub", "");
        if (adIdToShow.length() > idLen) {
            tag.append(adIdToShow.substring(0, idLen));
        } else {
            tag.append(adIdToShow);
        }
        return tag.toString();
    }

    @Override
    public String getActiveNetworkName() {
        // Identifies the network serving the current creative by snapshotting the view classes in
        // the ad view's hierarchy. A view that is not a ViewGroup, or a hierarchy no network
        // matches, yields the empty string.
        View mediatedView = mMediatorAdaptor.getAdView();
        String result = "";
        if (mediatedView instanceof ViewGroup) {
            ViewGroup adGrp = (ViewGroup)mediatedView;
            ImmutableSetMultimap<String, View> candidateViewClassesMap = ViewUtils.getViewHeirarchySnapshot(adGrp);
            AdNetworkType network = AdNetworkType.getAdNetworkTypeFromView(candidateViewClassesMap);
            if (network != null) {
                result = network.toString();
            }
        }
        return result;
    }

    @Override
    public String getDescription() {
        return "Google Mediation Adapter";
    }

    @Override
    public int getDisplayInterval() {
        return mDisplayInterval;
    }

    @Override
    public BaseClientAdapter.AdapterState getState() {
        return mState;
    }

    @Override
    public void initialize(Activity activity) {
        Preconditions.checkNotNull(activity);
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        final AdNetworkFillOption adOpt = AdNetworkFillOption.getFillOption(prefs, settings);
        // DFP_ONLY uses the DFP unit id and every other fill option uses the mediation id; either
        // may be absent, leaving mAdId null.
        if (AdNetworkFillOption.DFP_ONLY.equals(adOpt)) {
            mAdId = (String) settings.getSettingForKey("DFP_AD_UNIT_ID").orNull();
        } else {
            mAdId = (String) settings.getSettingForKey("BANNER_MEDIATION_ID_ANDROID").orNull();
        }
        Timber.i("App Ad Id is " + mAdId);

        // A debug override stored in preferences replaces whichever id was chosen.
        Optional<String> overrideAdId = AdvancedSettingsFragment.getOverrideAdId(prefs);
        if (overrideAdId.isPresent()) {
            Timber.i(String.format("Overriding App Ad Id %s with debug Ad Id %s", mAdId, overrideAdId));
            mAdId = overrideAdId.get();
        }
        // The rotation setting is parsed from a string; when it is absent the default of 15 is
        // used.
        mDisplayInterval = (Integer) settings.getSettingForKey("BACKFILL_ROTATION_LENGTH",
                RxDataUtils.STRING_AS_INTEGER).or(DEFAULT_ROTATION_LENGTH);
        // Impression and click metrics are recorded only when the fill option enables backfill
        // metrics.
        mRecordMetrics = adOpt.enableBackfillMetrics();
        wActivity = new WeakReference<>(activity);
        // Without an ad id no mediator is created and the adapter reports BUSY instead of READY.
        if (mAdId == null) {
            mState = BaseClientAdapter.AdapterState.BUSY;
        } else {
            final MediatorId mediId = new MediatorId(mAdId);
            mMediatorAdaptor = MediatorFactory.getMediatorForId(activity, mediId, AdSize.BANNER);
            mState = BaseClientAdapter.AdapterState.READY;
        }
    }

    @Override
    public Callable<BaseClientAdapter.AdResponse> makeAdRequest(final AppAdvisor appAdvisor,
                                   Map<String, String> advice, final Location location) {
        Preconditions.checkNotNull(advice);
        // The state turns BUSY as soon as the callable is built, before it runs, and returns to
        // READY only after call completes.
        mState = BaseClientAdapter.AdapterState.BUSY;
        // The callable reads this shared field when it runs, so a later makeAdRequest replaces the
        // advice used by an earlier callable that has not yet run, and recordMetric uses whatever
        // was stored last.
        mRequestAdviceCopy = ImmutableMap.copyOf(advice);
        final Callable<BaseClientAdapter.AdResponse> callable = new Callable<BaseClientAdapter.AdResponse>() {
            @Override
            public BaseClientAdapter.AdResponse call() throws Exception {
                final Activity activity = wActivity.get();
                if (activity == null) {
                    return BaseClientAdapter.AdResponse.ERROR;
                }
                final Map<String, String> requestAdvice = ImmutableMap.copyOf(mRequestAdviceCopy);
                mMediatorAdaptor.attachMediationTargeting(appAdvisor, requestAdvice, location);
                final CountDownLatch latch = new CountDownLatch(1);
                // Starts as NOT_FILLED so that a load with no callback within the wait still
                // answers NOT_FILLED.
                final AtomicReference<BaseClientAdapter.AdResponse> requestResponse = new AtomicReference<>(BaseClientAdapter.AdResponse.NOT_FILLED);
                // Listener setup and the load run on the UI thread, which checkOnMainThread
                // enforces; the calling thread only waits on the latch.
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
                        mMediatorAdaptor.setAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(int error) {
                                super.onAdFailedToLoad(error);
                                Timber.d("failed to receive ad:" + error);
                                requestResponse.set(BaseClientAdapter.AdResponse.NOT_FILLED);
                                latch.countDown();
                            }

                            @Override
                            public void onAdOpened() {
                                super.onAdOpened();
                                // Opening an ad counts as a click for metrics and does not touch
                                // the latch.
                                recordClick();
                            }

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                Timber.d("received ad");
                                requestResponse.set(BaseClientAdapter.AdResponse.FILLED);
                                latch.countDown();
                            }
                        });
                        mMediatorAdaptor.loadAdRequest();
                    }
                };
                activity.runOnUiThread(r);
                try {
                    // await returns false after 10000 ms without a callback; that result is
                    // ignored, so requestResponse keeps NOT_FILLED. Only an exception from await,
                    // such as an interrupt, sets ERROR.
                    latch.await(10000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Timber.d(e, "request timedout waiting for loadAdRequest");
                    requestResponse.set(BaseClientAdapter.AdResponse.ERROR);
                }
                mState = BaseClientAdapter.AdapterState.READY;
                return MoreObjects.firstNonNull(requestResponse.get(), BaseClientAdapter.AdResponse.NOT_FILLED);
            }
        };
        return callable;
    }

    @Override
    public void onImpression() {
        if (mRecordMetrics) {
            Timber.d("onImpression");
            recordMetric(false);
        }
    }

    private void recordClick() {
        if (mRecordMetrics) {
            Timber.d("recordClick");
            recordMetric(true);
        }
    }

    private void recordMetric(boolean wasClicked) {
        final Activity activity = wActivity.get();
        if (activity != null) {
            // Category and subcategory both "0" mark the front page and give MOBILE_FRONT_BANNER.
            // Any other value, or a missing one defaulted to "-1", gives RETINA_BANNER.
            final String catId = MoreObjects.firstNonNull(mRequestAdviceCopy.get(MLNAdvice.CATEGORY_ID), "-1");
            final String subcatId = MoreObjects.firstNonNull(mRequestAdviceCopy.get(MLNAdvice.SUBCATEGORY_ID), "-1");
            final boolean isFrontPage = "0".equals(catId) && "0".equals(subcatId);
            MlnAdType type = isFrontPage ? MlnAdType.MOBILE_FRONT_BANNER : MlnAdType.RETINA_BANNER;
            final View view = mMediatorAdaptor.getAdView();
            if (view instanceof ViewGroup) {
                final ViewGroup adGrp = (ViewGroup) view;
                ImmutableSetMultimap<String, View> candidateViewClassesMap = ViewUtils.getViewHeirarchySnapshot(adGrp);
                AdNetworkType network = AdNetworkType.getAdNetworkTypeFromView(candidateViewClassesMap);
                // Only impressions are logged, and only when the network is recognized from the
                // view hierarchy; a click reaches this point but sends nothing.
                if (network != null && !wasClicked) {
                    Timber.d("Received impression for %s ad. Sending metric.", network);
                    MlnBackfillMetricUtils.logBackfillImpression(adGrp.getContext(), network, type, catId, subcatId);
                }
            }
        }
    }
}
