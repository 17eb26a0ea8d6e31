/*
 * Adds ad handling on top of session expiration: when the session is not expiring, onCreate pulls
 * the ad module and fill option from MobileLocalNews and may overlay an app-open native ad, and a
 * later call to preparedForAds inflates, configures and starts the banner from a view stub once.
 * The banner is then paused, hidden and unhooked in onPause, re-shown and resumed in onResume, and
 * destroyed in onDestroy. As the banner's advisor, the activity builds request parameters from the
 * category data and slot targeting that subclasses supply, and records an event when a rotation
 * selects a network. Every ad step is skipped while isExpiring reports a restart.
 */
package com.obdaro.android.mln.application;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewStub;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.views.MediatedBannerView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.mediation.BlueprintFactory;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.data.ads.NativeAdListener;
import com.obdaro.android.mln.app.fragment.NativedAppOpenAdDialogFragment;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.internal.BannerAdRotationEvent;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public abstract class AdExpirableActivity extends ExpirableActivity
        implements AdAdvisor, MediatedBannerView.OnBannerAdRotationListener, NativeAdListener {
    /**
     * Null until preparedForAds inflates the banner, and again after onDestroy; every method that
     * uses it checks for null first.
     */
    protected MediatedBannerView mAdView;
    /**
     * Assigned only in onCreate when the activity is neither finishing nor expiring;
     * getAdRequestParams and preparedForAds read it without a null check.
     */
    private AdModule adModule;
    /**
     * Weak so the activity does not keep a removed ad fragment alive; it starts empty so
     * adCloseRequested does nothing when no ad fragment was added.
     */
    private WeakReference<NativedAppOpenAdDialogFragment> nativeAdDialog = new WeakReference<>(null);
    /**
     * Stays null if onCreate skipped ad setup because the activity was finishing or expiring.
     */
    @Nullable
    private AdNetworkFillOption mAdOption = null;
    /**
     * Set once preparedForAds has run its setup, whether or not a banner was created, so later
     * calls skip the setup.
     */
    private boolean mPrepared = false;

    protected final boolean areAdsPrepared() {
        return mPrepared;
    }

    /**
     * Throws IllegalStateException until onCreate has set the option, for example when the session
     * was expiring at creation.
     */
    @NonNull
    protected AdNetworkFillOption getAdNetworkFillOption() {
        if (mAdOption == null) {
            throw new IllegalStateException("Cannot call for ad fill option without first completing onCreate");
        }
        return mAdOption;
    }

    /**
     * Merges category ids, names and slot targeting into one mutable map; null names become empty
     * strings. Because putAll runs last, a targeting key such as catId replaces the value set
     * above. With no slot configuration an empty map is merged, leaving only the four fixed keys.
     */
    @Override
    public Map<String, String> getAdRequestParams() {
        final Map<String, String> advice = new HashMap<>();
        advice.put("catId", getCategoryId());
        advice.put("feedId", getSubcategoryId());

        final String categoryName = getCategoryName();
        advice.put("catName", (categoryName != null) ? categoryName : "");

        final String subcategoryName = getSubcategoryName();
        advice.put("subcatName", (subcategoryName != null) ? subcategoryName : "");

        final AdModule adModule = getAdModule();
        final AdConfiguration adConfiguration = adModule.getAdConfiguration();
        final SlotConfiguration slotConfiguration = getSlotConfigurationForContext(adConfiguration);
        final Map<String, String> targetingMap;
        if (slotConfiguration != null) {
            targetingMap = slotConfiguration.getTargeting();
        } else {
            targetingMap = ImmutableMap.of();
        }
        advice.putAll(targetingMap);

        return advice;
    }

    private AdModule getAdModule() {
        return adModule;
    }

    @Override
    public final String getContentTag() {
        return "default";
    }

    @Override
    public final Location getLocation() {
        return MobileLocalNews.getDetectedLocation();
    }

    /**
     * Rotations that pick no network are not recorded, unlike onRotationWithSelection.
     */
    @Override
    public void onAdRotationWithoutSelection() {
    }

    /**
     * Records a BannerAdRotationEvent timestamped by the session clock, naming the network the
     * rotation selected.
     */
    @Override
    public void onRotationWithSelection(final String networkName) {
        final MLNSession session = MLNSession.getExistingInstance(this);
        final Clock clock = session.getClock();
        BannerAdRotationEvent event = new BannerAdRotationEvent(clock.timestamp(), networkName, true);
        session.recordEvent(event);
    }

    /**
     * ExpirableActivity's onCreate has already checked expiration, so isExpiring is current here;
     * a finishing or expiring activity leaves mAdOption and adModule null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            if (isExpiring()) {
                // we are restarting the application
                Timber.d("onCreate: Expiring session so skiping ad config");
            } else {
                MobileLocalNews.getSharedPreferences(this);
                MobileLocalNews.getSettingRetriever();

                adModule = MobileLocalNews.getAdModule();
                mAdOption = adModule.getAdNetworkFillOption();
                Optional<AppOpenNativeAd> nativeAd = adModule.getAppOpenNativeAd();
                if (nativeAd.isPresent()) {
                    showAppOpenAd(nativeAd.get());
                }

                Timber.d("onCreate: Detecting ad preference for activity: " + mAdOption);

            }
        }
    }

    /**
     * In portrait, adds the ad fragment over the whole content area under the tag openad and keeps
     * a weak handle for adCloseRequested; in landscape, clears the pending ad from the module
     * instead of showing it.
     */
    private void showAppOpenAd(AppOpenNativeAd appOpenAd) {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            final FragmentManager fragmentManager = getFragmentManager();
            final NativedAppOpenAdDialogFragment fragment = new NativedAppOpenAdDialogFragment();
            nativeAdDialog = new WeakReference<>(fragment);
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment, "openad")
                    .commit();

        } else {
            Timber.d("Vacating app open ad because we have detected we are in landscape mode");
            MobileLocalNews.getAdModule().setAppOpenNativeAd(null);
        }
    }


    @Override
    public void adShown() {
        //do nothing
    }

    @Override
    public void adClicked() {
        //do nothing
    }

    /**
     * Removes the fragment added by showAppOpenAd if it is still referenced; nothing happens if
     * none was shown or it has been collected.
     */
    @Override
    public void adCloseRequested() {
        final NativedAppOpenAdDialogFragment nativedAppOpenAdDialogFragment = nativeAdDialog.get();
        if (nativedAppOpenAdDialogFragment != null) {
            final FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().remove(nativedAppOpenAdDialogFragment).commit();
        }
    }

    /**
     * Destroys the banner and drops the reference so later lifecycle calls skip it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    /**
     * Detaching the listener means no rotation events are recorded until onResume sets it again. A
     * visible banner becomes INVISIBLE rather than GONE, so onResume can tell it apart from one
     * hidden by hideAd.
     */
    @Override
    protected void onPause() {
        Timber.d("onPause");
        super.onPause();
        if (isExpiring()) {
            // we are restarting the application
            Timber.d("onPause: Expiring session so skiping ad config");
        } else if (mAdView != null) {
            mAdView.pause();
            mAdView.setOnAdRotationListener(null);
            if (mAdView.getVisibility() == View.VISIBLE) {
                Timber.d("onPause: setting to invisible in onPause");
                mAdView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called once from preparedForAds with the fill option, after the banner, if any, has started.
     */
    protected void onPrepareForAdsComplete(final AdNetworkFillOption adOption) {
        // override for when pre-ad view setup completed

    }

    /**
     * Refreshes debug mode from the session each time, reattaches the listener, restores only a
     * banner left INVISIBLE by onPause, then resumes it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isExpiring()) {
            // we are restarting the application
            Timber.d("onResume: Expiring session so skiping ad config");
        } else if (mAdView != null) {
            final MLNSession session = MLNSession.getExistingInstance(this);
            mAdView.setDebugMode(session.inDebugMode());
            mAdView.setOnAdRotationListener(this);
            if (mAdView.getVisibility() == View.INVISIBLE) {
                Timber.d("onResume: setting to visible in onResume");
                mAdView.setVisibility(View.VISIBLE);
            }
            mAdView.resume();
        }
    }

    /**
     * Needs onCreate to have set mAdOption and the current layout to hold a view stub with id
     * adStub. The banner is inflated only if the option enables banner ads, but mPrepared is set
     * either way, so a second call does nothing. If mAdView already exists, neither the flag nor
     * the callback is touched.
     */
    protected void preparedForAds() {
        if (isExpiring()) {
            // we are restarting the application
            Timber.d("preparedForAds: Expiring session so skiping ad config");
        } else if (mPrepared) {
            Timber.d("preparedForAds: Already prepared session so skiping ad config");
        } else if (mAdView == null) {
            if (mAdOption.enableBannerAds()) {
                final ViewStub stub = (ViewStub) findViewById(R.id.adStub);
                mAdView = (MediatedBannerView) stub.inflate();

                final MLNSession session = MLNSession.getExistingInstance(this);
                mAdView.setDebugMode(session.inDebugMode());
                final AdModule adModule = getAdModule();
                final AppAdvisor appAdvisor = adModule.getAppAdvisor();
                // The mediation blueprint handed to the banner is chosen from the fill option.
                final Blueprint bp = BlueprintFactory.getInstance(mAdOption);
                mAdView.initialize(bp, MediatedAdType.BANNER, this, appAdvisor);
                mAdView.setOnAdRotationListener(this);
                mAdView.start();

                Timber.d("postSetContentView: configured ad view");
            }
            mPrepared = true;
            onPrepareForAdsComplete(mAdOption);

        } else {
            Timber.d("postSetContentView: no ad view to configure");
        }
    }

    /**
     * A subclass can take over showing by returning true from onAdVisibilityChanged; otherwise the
     * banner is set VISIBLE.
     */
    protected void showAd() {
        if (mAdView != null) {
            if (!onAdVisibilityChanged(mAdView, true)) {
                Timber.d("showAd setting to Visible");
                mAdView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses GONE, so the banner gives up its layout space and onResume does not re-show it.
     */
    protected void hideAd() {
        if (mAdView != null) {
            if (!onAdVisibilityChanged(mAdView, false)) {
                Timber.d("hideAd setting to Gone");
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    @Nullable
    protected View getBannerAd() {
        return mAdView;
    }

    /**
     * Returning false lets showAd and hideAd set the visibility themselves; an override returns
     * true once it has handled the change.
     */
    protected boolean onAdVisibilityChanged(final View adView, final boolean visible) {
        return false;
    }

    @Nullable
    public abstract String getCategoryName();

    public abstract String getCategoryId();

    @Nullable
    public abstract String getSubcategoryName();

    public abstract String getSubcategoryId();

    /**
     * May return null, in which case request params carry no slot targeting.
     */
    @Nullable
    protected abstract SlotConfiguration getSlotConfigurationForContext(final AdConfiguration adConfiguration);

}
