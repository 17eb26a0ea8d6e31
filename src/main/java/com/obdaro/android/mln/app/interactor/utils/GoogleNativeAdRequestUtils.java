/*
 * Wraps Google's callback-based AdLoader in cold RxJava Observables. Each subscription builds a
 * new AdLoader for the ad unit and registers two listeners: one emits the loaded ad and completes,
 * and a FailureListener completes on no fill or errors otherwise. It then starts a load with a
 * request from buildRequest. buildRequest turns the mediation extras from GoogleAdRequestUtils
 * into DFP custom targeting or network extras, and adds the content URL and the detected location.
 * The caller's Context is held weakly, so a subscription made after the Context has been collected
 * completes empty without loading.
 */
package com.obdaro.android.mln.app.interactor.utils;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.lang.ref.WeakReference;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.observers.SafeSubscriber;

import timber.log.Timber;

/**
 * Loads DFP native ads (content ads and custom template ads) for a category/subcategory with the
 * app's targeting. Each Observable emits the ad and completes, completes empty on no fill, and
 * errors on other load failures. Loads run on the main thread, as the Google SDK requires.
 */
public class GoogleNativeAdRequestUtils {
    /**
     * Used only as a log prefix.
     */
    private static final String TAG = GoogleNativeAdRequestUtils.class.getSimpleName();

    public static Observable<NativeContentAd> loadDfpNativeContentAd(final Context context,
                                                                     final AppAdvisor appAdvisor,
                                                                     final String adUnit,
                                                                     final String categoryName,
                                                                     final String subcategoryName,
                                                                     final Map<String, String> advice) {
        // Only a weak reference is captured, so holding the returned Observable does not keep the
        // Context alive.
        final WeakReference<Context> wContext = new WeakReference<>(context);
        // The subscribeOn below moves this whole body, including building the AdLoader and calling
        // loadAd, to the main thread, whichever thread subscribes.
        return Observable.create(new Observable.OnSubscribe<NativeContentAd>() {
            @Override
            public void call(Subscriber<? super NativeContentAd> subscriber) {
                // SafeSubscriber lets through at most one terminal event and drops anything after
                // it, so a late or repeated SDK callback cannot break the Observable contract.
                final SafeSubscriber<NativeContentAd> safeSub = new SafeSubscriber<>(subscriber);
                final Context context = wContext.get();
                if (context == null) {
                    safeSub.onCompleted();
                    return;
                }
                // Each subscription creates its own loader and request, so subscribing twice
                // starts two separate ad loads.
                final AdLoader adLoader = new AdLoader.Builder(context, adUnit)
                        .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                            @Override
                            public void onContentAdLoaded(NativeContentAd ad) {
                                Timber.d("%s: DFP content ad loaded from %s", TAG, adUnit);
                                // onNext followed at once by onCompleted makes this Observable
                                // emit exactly one ad.
                                safeSub.onNext(ad);
                                safeSub.onCompleted();
                            }
                        })
                        .withAdListener(new FailureListener(safeSub, adUnit))
                        .build();
                // loadAd returns at once. The Observable terminates only when one of the listener
                // callbacks fires.
                adLoader.loadAd(buildRequest(appAdvisor, categoryName, subcategoryName, advice));
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<NativeCustomTemplateAd> loadDfpTemplateAd(final Context context,
                                                                       final AppAdvisor appAdvisor,
                                                                       final String adUnit,
                                                                       final String templateId,
                                                                       final String categoryName,
                                                                       final String subcategoryName,
                                                                       final Map<String, String> advice) {
        final WeakReference<Context> wContext = new WeakReference<>(context);
        return Observable.create(new Observable.OnSubscribe<NativeCustomTemplateAd>() {
            @Override
            public void call(Subscriber<? super NativeCustomTemplateAd> subscriber) {
                final SafeSubscriber<NativeCustomTemplateAd> safeSub = new SafeSubscriber<>(subscriber);
                final Context context = wContext.get();
                if (context == null) {
                    safeSub.onCompleted();
                    return;
                }
                // Follows the same flow as the content ad, but requests a custom template ad with
                // the given templateId.
                final AdLoader adLoader = new AdLoader.Builder(context, adUnit)
                        .forCustomTemplateAd(templateId,
                                new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                                    @Override
                                    public void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad) {
                                        Timber.d("%s: DFP template %s ad loaded from %s", TAG, templateId, adUnit);
                                        safeSub.onNext(ad);
                                        safeSub.onCompleted();
                                    }
                                },
                                new NativeCustomTemplateAd.OnCustomClickListener() {
                                    @Override
                                    public void onCustomClick(NativeCustomTemplateAd ad, String assetName) {
                                        // Custom clicks on template assets are only logged; they
                                        // do not reach the subscriber.
                                        Timber.d("%s: DFP template ad asset %s clicked", TAG, assetName);
                                    }
                                })
                        .withAdListener(new FailureListener(safeSub, adUnit))
                        .build();
                adLoader.loadAd(buildRequest(appAdvisor, categoryName, subcategoryName, advice));
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds a fresh request for each load, so the targeting and location are read when the load
     * starts. Non-AdMob extras are passed through unchanged.
     */
    private static PublisherAdRequest buildRequest(AppAdvisor appAdvisor, String categoryName,
                                                   String subcategoryName, Map<String, String> advice) {
        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        for (NetworkExtras extras : GoogleAdRequestUtils.getMediationExtras(appAdvisor, categoryName, subcategoryName, advice)) {
            if (extras instanceof AdMobExtras) {
                // AdMob extras become DFP custom targeting
                final Bundle bundle = ((AdMobExtras) extras).getExtras();
                for (String key : bundle.keySet()) {
                    final Object value = bundle.get(key);
                    // Only String values become targeting; a value of any other type, such as an
                    // Integer, is skipped silently.
                    if (value instanceof String) {
                        builder.addCustomTargeting(key, (String) value);
                    }
                }
            } else {
                builder.addNetworkExtras(extras);
            }
        }
        final String contentUrl = GoogleAdRequestUtils.getContentUrlFromAdvice(advice);
        if (contentUrl != null) {
            // The content URL is set only when the advice yields one.
            builder.setContentUrl(contentUrl);
        }
        // The detected location is read at each request build and left out when none has been
        // detected yet.
        final Location location = MobileLocalNews.getDetectedLocation();
        if (location != null) {
            builder.setLocation(location);
        }
        return builder.build();
    }

    /**
     * Is generic over the subscriber, so one class serves both ad types. It maps the SDK's integer
     * error code to an Rx terminal event.
     */
    private static class FailureListener extends AdListener {
        private final SafeSubscriber<?> subscriber;
        private final String adUnit;

        FailureListener(SafeSubscriber<?> subscriber, String adUnit) {
            this.subscriber = subscriber;
            this.adUnit = adUnit;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // No fill counts as a normal empty result and completes without onNext. Any other code
            // fails with an IllegalStateException that names the ad unit and the code.
            if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                Timber.d("%s: no DFP fill for %s", TAG, adUnit);
                subscriber.onCompleted();
            } else {
                subscriber.onError(new IllegalStateException("DFP native ad load failed for " + adUnit + ": error " + errorCode));
            }
        }
    }
}
