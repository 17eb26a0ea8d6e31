/*
 * Impl wraps the GoogleNativeAdRequestUtils Rx requests, blocks until the first ad or completion,
 * and turns the result into an Optional. The context, advisor, ad unit and targeting are fixed per
 * instance. Each call adds only the template and the category and subcategory names.
 */
package com.obdaro.android.mln.app.interactor;

import android.content.Context;

import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.app.interactor.utils.GoogleNativeAdRequestUtils;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import timber.log.Timber;

/**
 * Loads DFP native ads for one ad unit and slot, blocking (call it off the main thread).
 * Absent on no fill or failure.
 */
public interface DfpRequestInteractor {

    Optional<NativeCustomTemplateAd> loadTemplateAd(String templateId, String categoryName, String subcategoryName);

    Optional<NativeContentAd> loadNativeContentAd(String categoryName, String subcategoryName);

    class Impl implements DfpRequestInteractor {
        private final Context context;
        private final AppAdvisor appAdvisor;
        private final String adUnit;
        private final Map<String, String> targeting;

        public Impl(Context context, AppAdvisor appAdvisor, String adUnit, SlotConfiguration slotConfiguration) {
            // The application context is kept so that no activity is retained by this object.
            this.context = context.getApplicationContext();
            this.appAdvisor = appAdvisor;
            this.adUnit = adUnit;
            // A null slot configuration means empty targeting.
            this.targeting = slotConfiguration != null ? slotConfiguration.getTargeting() : ImmutableMap.<String, String>of();
        }

        @Override
        public Optional<NativeCustomTemplateAd> loadTemplateAd(String templateId, String categoryName, String subcategoryName) {
            try {
                // toBlocking holds the calling thread until the stream emits or ends.
                // firstOrDefault(null) turns a stream that completes without an ad into null, and
                // so into absent.
                return Optional.fromNullable(GoogleNativeAdRequestUtils
                        .loadDfpTemplateAd(context, appAdvisor, adUnit, templateId, categoryName, subcategoryName, targeting)
                        .toBlocking().firstOrDefault(null));
            } catch (RuntimeException e) {
                Timber.w(e, "DFP template ad request failed");
                return Optional.absent();
            }
        }

        @Override
        public Optional<NativeContentAd> loadNativeContentAd(String categoryName, String subcategoryName) {
            try {
                // The same blocking call and absent-on-empty handling as loadTemplateAd, but for a
                // native content ad, with no template ID.
                return Optional.fromNullable(GoogleNativeAdRequestUtils
                        .loadDfpNativeContentAd(context, appAdvisor, adUnit, categoryName, subcategoryName, targeting)
                        .toBlocking().firstOrDefault(null));
            } catch (RuntimeException e) {
                Timber.w(e, "DFP content ad request failed");
                return Optional.absent();
            }
        }
    }
}
