/*
 * Builds, from remote settings and an optionally fetched ad configuration, one bundle of
 * advertising dependencies that the rest of the app reads. create checks AD_CONFIG_HOST to decide
 * between fetching an AdConfiguration over HTTP and using AdConfiguration.EMPTY. For each
 * configuration it then resolves the fill option, the footer backfill flag, the DFP unit and
 * template map, the A9 config and the Reveal key. It also registers the three network factories
 * and constructs the AdManager. Most state is fixed at construction; only the three native ad
 * slots are mutable, filled later through setters and read back as Optional.
 */
package com.obdaro.android.mln.app.injection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.device.ads.AdRegistration;
import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.networks.AdManager;
import com.obdaro.android.mln.ads.networks.DfpAdNetwork;
import com.obdaro.android.mln.ads.networks.FacebookAdNetwork;
import com.obdaro.android.mln.ads.networks.MlnAdNetwork;
import com.obdaro.android.mln.app.data.ads.ANineConfig;
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd;
import com.obdaro.android.mln.app.data.ads.ArticleSwipeNativeAd;
import com.obdaro.android.mln.app.data.ads.NativeBoxAd;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.OkHttpClient;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Instances come only from create, because the constructor is private.
 */
public class AdModule {
    /**
     * Parsed A9 config, or ANineConfig.NULL_CONFIG when the A9_CONFIG setting is absent;
     * isAmazonA9Enabled and getA9SlotUuid read it.
     */
    private final ANineConfig aNineConfig;
    private final String adTargettedUuidHash;
    /**
     * Keys are MlnAdType ids and values are DFP custom template ids; never null after
     * construction, and empty when DFP_CUSTOM_TEMPLATE_CONFIG is unset.
     */
    private final Map<String, String> dfpCustomTemplateMap;
    private final AdNetworkFillOption adNetworkFillOption;
    /**
     * True only when the fill option is ADAGOGO_AND_BFILL and ENABLE_FOOTER_BACKFILL reads as
     * true.
     */
    private final Boolean enableFooterBackFill;
    private final Optional<String> dfpAdUnitId;
    private final AdConfiguration adConfiguration;
    private final AdManager adManager;
    private final AppAdvisor appAdvisor;
    private final Optional<String> revealKey;
    /**
     * These three native ad fields are the only mutable state. They start null and are filled
     * through their setters after create has emitted, so their getters return Optional.absent
     * until then.
     */
    private AppOpenNativeAd appOpenNativeAd;
    private NativeBoxAd frontPageBoxNativeAd;
    private ArticleSwipeNativeAd swipeNativeAd;

    public static Observable<AdModule> create(final String adTargettedUuidHash, final SharedPreferences preferences, final SettingRetriever settings, final Context context) {
        final Observable<AdConfiguration> adConfigurationSource;
        // With AD_CONFIG_HOST set, the configuration is fetched with the app's HTTP client.
        // Without it, a single AdConfiguration.EMPTY is emitted, so the module still builds with
        // no remote config.
        final Optional<String> adConfigHost = settings.getSettingForKey("AD_CONFIG_HOST");
        if (adConfigHost.isPresent()) {
            final OkHttpClient okHttpClient = MobileLocalNews
                    .getInstance(context)
                    .buildHttpClient()
                    .build();
            adConfigurationSource
                    = AdConfiguration.create(okHttpClient, adConfigHost.get(), MobileLocalNews.getAppId());
        } else {
            adConfigurationSource = Observable.just(AdConfiguration.EMPTY);
        }

        // The body below runs once per configuration the source emits, so each emission yields a
        // fresh AdModule with its own AdManager and AppAdvisor.
        return adConfigurationSource.map(new Func1<AdConfiguration, AdModule>() {
            @Override
            public AdModule call(final AdConfiguration adConfiguration) {
                final AdNetworkFillOption fillOption = AdNetworkFillOption.getFillOption(preferences, settings);
                // Example: fill option ADAGOGO_AND_BFILL with ENABLE_FOOTER_BACKFILL absent falls
                // to or(false) and gives false. Any other fill option gives false without reading
                // the setting, since && short-circuits.
                final Boolean enableFooterBackFill = AdNetworkFillOption.ADAGOGO_AND_BFILL == fillOption
                        && settings.getSettingForKey("ENABLE_FOOTER_BACKFILL", RxDataUtils.STRING_AS_BOOLEAN)
                        .or(false);
                // orNull turns an absent setting into null; the constructor wraps it back into
                // Optional.absent.
                final String dfpAdUnitId = settings.getSettingForKey("DFP_AD_UNIT_ID").orNull();

                final Gson gson = DataUtils.gson();

                // Get the custom template ID per MlnAdType from gson.
                Map<String, String> dfpCustomTemplateMap = ImmutableMap.of();
                final Optional<String> dfpCustomTemplateMapping = settings.getSettingForKey("DFP_CUSTOM_TEMPLATE_CONFIG");
                if (dfpCustomTemplateMapping.isPresent()) {
                    // The anonymous TypeToken subclass keeps the Map<String, String> generic type
                    // that erasure would drop, so Gson builds a string-to-string map.
                    final Type stringStringMap = new TypeToken<Map<String, String>>() {
                    }.getType();
                    dfpCustomTemplateMap = gson.fromJson(dfpCustomTemplateMapping.get(), stringStringMap);
                }

                // START AMAZON A9 BIDDING ADS SETUP AND INITIALIZATION:
                ANineConfig aNineConfig = ANineConfig.NULL_CONFIG;
                final Optional<String> a9ConfigJsonString = settings.getSettingForKey("A9_CONFIG");
                if (a9ConfigJsonString.isPresent()) {
                    // The config is kept whenever A9_CONFIG is present, so isAmazonA9Enabled and
                    // getA9SlotUuid use it even if SDK registration below is skipped.
                    aNineConfig = gson.fromJson(a9ConfigJsonString.get(), ANineConfig.class);
                    // Registration needs all three conditions: the enabled flag, a non-empty
                    // platform UUID and at least one slot. Otherwise only a debug line is logged.
                    if (aNineConfig.isEnabled() && !Strings.isNullOrEmpty(aNineConfig.getPlatformUuid())
                            && aNineConfig.getSlots().size() > 0) {
                        //============ START Amazon A9 SDK Setup Code ===============//
                        // Register the app key with the A9 Amazon Mobile Ad SDK
                        AdRegistration.setAppKey(aNineConfig.getPlatformUuid());
                        if ("1479".equals("1042")) {
                            AdRegistration.enableLogging(true);
                            AdRegistration.enableTesting(true);
                        }
                        Timber.d("Received slot mappings: %s", gson.toJson(aNineConfig.getSlots()));
                        //============ END Amazon A9 SDK Setup Code ===============//
                    } else {
                        Timber.d("A9 disabled or no adUnits configured");
                    }
                } else {
                    Timber.d("Skipping A9 SDK start");
                }

                // The same AppAdvisor is handed to the DFP factory and stored on the module, so
                // getAppAdvisor returns the instance DFP uses.
                final AppAdvisor appAdvisor = AppAdvisor.create(context);
                final Optional<String> revealKey = settings.getSettingForKey("REVEAL_API_KEY");
                AdManager.Config adManagerConfig = new AdManager.Config();
                // Factories are added to the map taken from this config before AdManager is built
                // from that config, so this order must hold.
                Map<NetworkType, AdManager.NetworkFactory> adFactories = adManagerConfig.getFactories();
                adFactories.put(NetworkType.MLN, new MlnAdNetwork.Factory());
                adFactories.put(NetworkType.DFP, new DfpAdNetwork.Factory(appAdvisor));
                adFactories.put(NetworkType.FACEBOOK, FacebookAdNetwork.FACTORY);
                // In test builds the AdManager config is told to throw on errors.
                adManagerConfig.setThrowOnError(BuildConfig.TEST_MODE);
                AdManager adManager = new AdManager(adConfiguration, adManagerConfig);
                return new AdModule(fillOption, enableFooterBackFill, dfpAdUnitId, dfpCustomTemplateMap, aNineConfig, adTargettedUuidHash, adConfiguration, adManager, appAdvisor, revealKey);
            }
        });
    }

    /**
     * @param dfpCustomTemplateMap mapping between MlnAdType ID and DFP Custom Template ID(optional)
     */
    private AdModule(AdNetworkFillOption fillOption, Boolean enableFooterBackFill, String dfpAdUnitId, Map<String, String> dfpCustomTemplateMap, ANineConfig aNineConfig, String adTargettedUuidHash, AdConfiguration adConfiguration, AdManager adManager, AppAdvisor appAdvisor, Optional<String> revealKey) {
        this.aNineConfig = aNineConfig;
        this.adTargettedUuidHash = adTargettedUuidHash;
        // Null arguments are replaced with an empty map and AdNetworkFillOption.NONE, so the
        // getters never return null for these two.
        this.dfpCustomTemplateMap = dfpCustomTemplateMap != null ? dfpCustomTemplateMap : ImmutableMap.<String, String>of();
        this.adNetworkFillOption = fillOption != null ? fillOption : AdNetworkFillOption.NONE;
        this.enableFooterBackFill = enableFooterBackFill;
        this.dfpAdUnitId = Optional.fromNullable(dfpAdUnitId);
        this.adConfiguration = adConfiguration;
        this.adManager = adManager;
        this.appAdvisor = appAdvisor;
        this.revealKey = revealKey;
    }

    public Optional<AppOpenNativeAd> getAppOpenNativeAd() {
        return Optional.fromNullable(appOpenNativeAd);
    }

    public void setAppOpenNativeAd(@Nullable AppOpenNativeAd appOpenNativeAd) {
        this.appOpenNativeAd = appOpenNativeAd;
    }

    public AdNetworkFillOption getAdNetworkFillOption() {
        return adNetworkFillOption;
    }

    public Boolean isFooterBackFilled() {
        return enableFooterBackFill;
    }

    public Optional<String> getDfpAdUnit() {
        return dfpAdUnitId;
    }

    /**
     * Get the optional DFP Custom Native Template ID
     */
    public Optional<String> getDfpCustomTemplateId(@NonNull final MlnAdType mlnAdType) {
        // Looks up by the ad type's id, and a type with no entry yields Optional.absent. This is
        // separate from shouldUseCustomTemplate, which only checks for MOBILE_OPEN.
        String customTemplateId = dfpCustomTemplateMap.get(mlnAdType.getId());
        return Optional.fromNullable(customTemplateId);
    }

    /**
     * Should we use a custom template for this {@link MlnAdType}?
     */
    public boolean shouldUseCustomTemplate(@NonNull final MlnAdType mlnAdType) {
        // Only mobile open ads use a custom template.
        return mlnAdType.equals(MlnAdType.MOBILE_OPEN);
    }

    public Optional<NativeBoxAd> getFrontPageBoxNativeAd() {
        return Optional.fromNullable(frontPageBoxNativeAd);
    }

    public void setFrontPageBoxNativeAd(NativeBoxAd frontPageBoxNativeAd) {
        this.frontPageBoxNativeAd = frontPageBoxNativeAd;
    }

    public Optional<ArticleSwipeNativeAd> getArticleSwipeNativeAd() {
        return Optional.fromNullable(swipeNativeAd);
    }

    public void setArticleSwipeNativeAd(ArticleSwipeNativeAd articleSwipeNativeAd) {
        this.swipeNativeAd = articleSwipeNativeAd;
    }

    //============ START Amazon A9 Code ===============//
    public boolean isAmazonA9Enabled() {
        // Reads only the enabled flag. It can therefore be true even when create skipped SDK
        // registration because the platform UUID or the slots were missing.
        return aNineConfig.isEnabled();
    }

    /**
     * For the given ad type return the associated A9 slot UUID.
     */
    public String getA9SlotUuid(final MlnAdType mlnAdType) {
        // Returns null when no slot is mapped for the ad type's id.
        return aNineConfig.getSlots().get(mlnAdType.getId());
    }
    //============ END Amazon A9 Code ===============//

    public String getAdTargettedUuidHash() {
        return adTargettedUuidHash;
    }

    public AdConfiguration getAdConfiguration() {
        return adConfiguration;
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public AppAdvisor getAppAdvisor() {
        return appAdvisor;
    }

    public Optional<String> getRevealKey() {
        return revealKey;
    }
}
