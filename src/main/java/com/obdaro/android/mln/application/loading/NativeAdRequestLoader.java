/*
 * Requests a native ad for a position once a location is known, and packages the outcome as a
 * LoadingResult whose applier stores the ad on the shared AdModule. create maps location items to
 * requests on an io thread and treats an empty or failed location stream as a null location. It
 * bounds the step with a three-second timeout and turns any error into a failure result without an
 * applier. call picks the slot configuration and request path. DFP or MlnAd is chosen by the
 * AdModule's fill option, and the appliers prefetch the ad image with Picasso before storing the
 * wrapped ad.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdRequest;
import com.obdaro.android.mln.ads.adagogo.MlnAdResponse;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpAppOpenAd;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpBoxAd;
import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNAppOpenAd;
import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNBoxAd;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.interactor.DfpRequestInteractor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class NativeAdRequestLoader implements Func1<Location, LoadingResult> {

    @NonNull
    public static final String TAG = NativeAdRequestLoader.class.getSimpleName();

    @NonNull
    private final WeakReference<Context> wContext;
    @NonNull
    private final AdModule adModule;
    @NonNull
    private final MlnAdType positionType;

    /**
     * Created lazily on the first DFP request and reused by later calls on this loader; it keeps
     * the context and slot configuration from that first call.
     */
    private DfpRequestInteractor.Impl dfpRequestInteractor;

    /**
     * Order matters: defaultIfEmpty and the first onErrorReturn cover only the location stream, so
     * a missing location reaches map as null. timeout and the second onErrorReturn sit after map
     * and also cover the ad request. Every emitted location triggers its own request. Example: a
     * location at 1 s followed by a 2.5 s request exceeds 3 s, so the timed-out failure result is
     * emitted instead.
     */
    public static Observable<LoadingResult> create(@NonNull Context context, @NonNull Observable<Location> locationObservable, @NonNull MlnAdType positionType) {
        return locationObservable
                .observeOn(Schedulers.io())
                .defaultIfEmpty(null)
                .onErrorReturn(new Func1<Throwable, Location>() {
                    @Override
                    public Location call(Throwable throwable) {
                        return null;
                    }
                })
                .map(new NativeAdRequestLoader(context, positionType))
                .timeout(3, TimeUnit.SECONDS)
                .onErrorReturn(getSkipLoadingResultObservable(positionType))
                ;
    }

    /**
     * The AdModule is captured once when create builds the loader, so call does not see a module
     * set on MobileLocalNews afterwards; the appliers, by contrast, look it up again when applied.
     */
    private NativeAdRequestLoader(@NonNull Context context, @NonNull MlnAdType positionType) {
        this.wContext = new WeakReference<>(context);

        adModule = MobileLocalNews.getAdModule();
        this.positionType = positionType;
    }


    /**
     * Both messages name the position, e.g. MOBILE_OPEN gives "MOBILE_OPEN request timed-out,
     * using null ad". A TimeoutException comes from the timeout in create; any other error, such
     * as a cleared context in call, gets the second message.
     */
    private static Func1<Throwable, LoadingResult> getSkipLoadingResultObservable(@NonNull final MlnAdType positionType) {
        Func1<Throwable, LoadingResult> result = new Func1<Throwable, LoadingResult>() {
            @Override
            public LoadingResult call(Throwable throwable) {
                final LoadingResult result;
                if (throwable instanceof TimeoutException) {
                    result = getResultForFailure(positionType.name() + " request timed-out, using null ad");
                } else {
                    result = getResultForFailure(positionType.name() + " request caused an error, using null ad");
                }
                return result;
            }
        };

        return result;
    }

    private static LoadingResult getResultForFailure(final String message) {
        // The start time is read when the failure is handled, so the reported duration covers only
        // the span from the failure to the given end time, not the whole request.
        return new LoadingResult(TAG, AppLoadingActivity.getElapsedMs()) {
            @NonNull
            @Override
            public String getCompletionMessage(long endMs) {
                final float duration = (float) (endMs - startMS) / 1000f;
                return message + String.format(" after %.3f seconds", duration);
            }
        };
    }

    @Override
    public LoadingResult call(Location location) {
        final long startMs = AppLoadingActivity.getElapsedMs();
        Timber.d("Starting ad request at %s", startMs);

        final Context context = wContext.get();
        // If the weak reference was cleared, this throws NullPointerException inside map, which
        // the second onErrorReturn in create turns into the error failure result.
        Preconditions.checkNotNull(context, "Unable to request ad from null context");

        final AdNetworkFillOption adNetworkFillOption = adModule.getAdNetworkFillOption();

        String adSlotCategory = "UNKNOWN";
        String adSlotSubcategory = "UNKNOWN";
        SlotConfiguration slotConfiguration = null;
        boolean useSlotWaterfall = false;

        // Only MOBILE_FRONT_BOX and MOBILE_OPEN are mapped; any other type keeps the UNKNOWN
        // labels, a null slot configuration and the single-network path. The front-page box is the
        // only type routed to the waterfall request.
        switch (positionType) {
            case MOBILE_FRONT_BOX:
                slotConfiguration = adModule.getAdConfiguration().getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.NATIVE);
                adSlotCategory = "Front Page";
                adSlotSubcategory = "Front Page";

                useSlotWaterfall = true;
                break;

            case MOBILE_OPEN:
                slotConfiguration = adModule.getAdConfiguration().getSlotConfiguration(ContextId.APP_OPEN, SlotId.NATIVE);
                adSlotCategory = "App Open";
                adSlotSubcategory = "App Open";

                break;
        }

        LoadingResult.Applier applier;

        if (useSlotWaterfall) {
            applier = getWaterfallNetworkRequest(location, context, adNetworkFillOption, adSlotCategory, adSlotSubcategory, slotConfiguration);
        } else {
            applier = getSingleNetworkRequest(location, context, adNetworkFillOption, adSlotCategory, adSlotSubcategory, slotConfiguration);
        }

        // The applier may be null, which LoadingResult stores as absent, so applying this result
        // then does nothing.
        return new LoadingResult(TAG, startMs, applier);
    }

    @Nullable
    private LoadingResult.Applier getWaterfallNetworkRequest(@NonNull Location location, @NonNull Context context,
                                                             @NonNull AdNetworkFillOption adNetworkFillOption, String adSlotCategory, String adSlotSubcategory,
                                                             SlotConfiguration slotConfiguration) {
        return null;
    }

    @Nullable
    private LoadingResult.Applier getSingleNetworkRequest(@NonNull Location location, @NonNull Context context, @NonNull AdNetworkFillOption adNetworkFillOption, String adSlotCategory, String adSlotSubcategory, SlotConfiguration slotConfiguration) {
        // Stays null when the fill option matches neither branch, or when a custom template is
        // required but no template id is configured, leaving a result that applies nothing.
        LoadingResult.Applier result = null;

        if (adNetworkFillOption.equals(AdNetworkFillOption.DFP_ONLY)) {
            Timber.d("%s request will be for DFP", positionType);

            if (dfpRequestInteractor == null) {
                // When getDfpAdUnit is absent, the literal "INVALID" is passed as the ad unit
                // instead, so construction still proceeds.
                dfpRequestInteractor = new DfpRequestInteractor.Impl(
                        context,
                        adModule.getAppAdvisor(),
                        (String) adModule.getDfpAdUnit().or("INVALID"),
                        slotConfiguration
                );
            }

            // The ad is loaded here, on the map thread, and the returned Optional is handed to the
            // applier without being inspected; presence is only checked when the result is
            // applied.
            if (adModule.shouldUseCustomTemplate(positionType)) {
                // Load custom template ad
                Optional<String> dfpCustomTemplateId = adModule.getDfpCustomTemplateId(positionType);

                if (dfpCustomTemplateId.isPresent()) {
                    Optional<NativeCustomTemplateAd> dfpOptional =
                            dfpRequestInteractor.loadTemplateAd(dfpCustomTemplateId.get(), adSlotCategory, adSlotSubcategory);
                    result = new DfpNativeTemplateLoadingApplier(positionType, dfpOptional);
                } else {
                    Timber.d("No configured dfp template id for ad position %s", positionType);
                }
            } else {
                // Load normal ad
                Optional<NativeContentAd> dfpOptional = dfpRequestInteractor.loadNativeContentAd(adSlotCategory, adSlotSubcategory);
                result = new DfpNativeContentLoadingApplier(positionType, dfpOptional);
            }
        } else if (adNetworkFillOption.equals(AdNetworkFillOption.ADAGOGO_AND_BFILL) ||
                adNetworkFillOption.equals(AdNetworkFillOption.ADAGOGO_ONLY)) {
            Timber.d("%s request will be for MlnAd", positionType);

            // Load ad through an MlnAdRequest
            final Map<String, String> adAdvice = ImmutableMap.of();
            final MlnAdRequest request = MlnAdRequest
                    .createRequest(positionType, adAdvice, location);
            // getResponse returns the response directly, so the network exchange happens within
            // call and counts against the three-second timeout set up in create.
            final MlnAdResponse response = request.getResponse(context);
            result = new MlnAdLoadingApplier(positionType, response);
        }

        return result;
    }

    /**
     * Applies a DFP native content ad. Only MOBILE_FRONT_BOX is converted, into a NativeDfpBoxAd;
     * every other position, and an absent ad, only logs.
     */
    private static class DfpNativeContentLoadingApplier implements LoadingResult.Applier {

        @NonNull
        private final MlnAdType positionType;
        @NonNull
        Optional<NativeContentAd> nativeAdOptional;

        public DfpNativeContentLoadingApplier(@NonNull MlnAdType positionType, @NonNull Optional<NativeContentAd> nativeAdOptional) {
            this.positionType = Preconditions.checkNotNull(positionType);
            this.nativeAdOptional = Preconditions.checkNotNull(nativeAdOptional);
        }

        @Override
        public void applyLoadingResult(@NonNull AppLoadingActivity activity) {
            // The AdModule is looked up at apply time because this nested class is static and
            // holds no reference to the loader or its field.
            AdModule adModule = MobileLocalNews.getAdModule();
            if (nativeAdOptional.isPresent()) {
                NativeContentAd ad = nativeAdOptional.get();

                switch (positionType) {
                    case MOBILE_FRONT_BOX:
                        Optional<NativeDfpBoxAd> nativeDfpBoxAdOptional = NativeDfpBoxAd.create(ad);
                        if (nativeDfpBoxAdOptional.isPresent()) {
                            // Picasso's fetch downloads the image into its cache before the ad is
                            // stored, so the image is already cached when the ad is later shown.
                            Picasso.with(activity).load(nativeDfpBoxAdOptional.get().getImageUri().toString()).fetch();
                            adModule.setFrontPageBoxNativeAd(nativeDfpBoxAdOptional.get());
                            Timber.d("Set front page box native ad from DFP result");
                        }
                        break;

                    default:
                        Timber.d("DfpNativeContentLoadingApplier is unaware of support for ad position %s", positionType.name());
                }
            } else {
                Timber.d("DfpNativeContentLoadingApplier result was not present for position %s", positionType.name());
            }
        }
    }

    /**
     * Same pattern for DFP custom template ads. Here only MOBILE_OPEN is converted, into a
     * NativeDfpAppOpenAd, and other positions only log.
     */
    private static class DfpNativeTemplateLoadingApplier implements LoadingResult.Applier {

        @NonNull
        private final MlnAdType positionType;
        @NonNull
        Optional<NativeCustomTemplateAd> nativeAdOptional;

        public DfpNativeTemplateLoadingApplier(@NonNull MlnAdType positionType, @NonNull Optional<NativeCustomTemplateAd> nativeAdOptional) {
            this.positionType = Preconditions.checkNotNull(positionType);
            this.nativeAdOptional = Preconditions.checkNotNull(nativeAdOptional);
        }

        @Override
        public void applyLoadingResult(@NonNull AppLoadingActivity activity) {
            AdModule adModule = MobileLocalNews.getAdModule();
            if (nativeAdOptional.isPresent()) {
                NativeCustomTemplateAd ad = nativeAdOptional.get();
                switch (positionType) {
                    case MOBILE_OPEN:
                        Optional<NativeDfpAppOpenAd> nativeDfpAppOpenAd = NativeDfpAppOpenAd.create(ad);
                        if (nativeDfpAppOpenAd.isPresent()) {
                            Picasso.with(activity).load(nativeDfpAppOpenAd.get().getImageUri().toString()).fetch();
                            adModule.setAppOpenNativeAd(nativeDfpAppOpenAd.get());
                            Timber.d("Set app open native ad from DFP result");
                        }
                        break;
                    default:
                        Timber.d("DfpNativeTemplateLoadingApplier is unaware of support for ad position %s", positionType.name());
                }
            } else {
                Timber.d("Dfp native result was not present for position %s", positionType.name());
            }
        }
    }

    /**
     * Applies an MlnAd response for either position. An unfilled response leaves the AdModule
     * unchanged and logs nothing.
     */
    private static class MlnAdLoadingApplier implements LoadingResult.Applier {

        @NonNull
        private final MlnAdType positionType;
        @NonNull
        MlnAdResponse adResponse;

        public MlnAdLoadingApplier(@NonNull MlnAdType positionType, @NonNull MlnAdResponse adResponse) {
            this.positionType = Preconditions.checkNotNull(positionType);
            this.adResponse = Preconditions.checkNotNull(adResponse);
        }

        @Override
        public void applyLoadingResult(@NonNull AppLoadingActivity activity) {
            AdModule adModule = MobileLocalNews.getAdModule();
            if (adResponse.wasFilled()) {
                Timber.d("Got an app open ad response!");
                // Only the first ad of a filled response is used; any further ads in the list are
                // ignored.
                final MlnAd ad = adResponse.getAds().get(0);
                switch (positionType) {
                    case MOBILE_FRONT_BOX:
                        final NativeMLNBoxAd boxAd = new NativeMLNBoxAd(ad);
                        Picasso.with(activity).load(boxAd.getImageUri().toString()).fetch();
                        adModule.setFrontPageBoxNativeAd(boxAd);
                        break;
                    case MOBILE_OPEN:
                        final NativeMLNAppOpenAd appOpenAd = new NativeMLNAppOpenAd(ad);
                        Picasso.with(activity).load(appOpenAd.getImageUri().toString()).fetch();
                        adModule.setAppOpenNativeAd(appOpenAd);
                        break;
                    default:
                        Timber.d("MlnAdLoadingApplier is unaware of support for ad position %s", positionType.name());
                }
            }
        }
    }
}
