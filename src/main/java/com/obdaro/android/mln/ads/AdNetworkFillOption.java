package com.obdaro.android.mln.ads;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.impl.BaseAppSetting;

import timber.log.Timber;

/**
 * Which ads the app shows, from the app's ad option (setting "ad_option_id" of the app data):
 * none, DFP only, the app's own ads (Adagogo) only, or the app's own ads with third-party
 * backfill. The tester "disable ads" switch forces {@link #NONE}.
 */
public enum AdNetworkFillOption {
    NONE("0"),
    DFP_ONLY("1"),
    ADAGOGO_ONLY("2"),
    ADAGOGO_AND_BFILL("3");

    private final String id;

    AdNetworkFillOption(String id) {
        this.id = id;
    }

    public static AdNetworkFillOption getFillOption(SharedPreferences preferences, SettingRetriever settings) {
        if (AdvancedSettingsFragment.getAdDisabledOverride(preferences)) {
            return NONE;
        }
        final String optionId = settings.getSettingForKey(BaseAppSetting.KEY_AD_OPTION_ID).orNull();
        final AdNetworkFillOption option = fromId(optionId);
        if (option == null) {
            Timber.w("Unknown ad option id %s, showing no ads", optionId);
            return NONE;
        }
        return option;
    }

    @Nullable
    private static AdNetworkFillOption fromId(@Nullable String id) {
        for (AdNetworkFillOption option : values()) {
            if (option.id.equals(id)) {
                return option;
            }
        }
        return null;
    }

    /** The rotating bottom banner. */
    public boolean enableBannerAds() {
        return this != NONE;
    }

    /** Ads placed among the articles of a list (the app's own ads, then Facebook backfill). */
    public boolean enableArticleListAds() {
        return this == ADAGOGO_ONLY || this == ADAGOGO_AND_BFILL;
    }

    /** Report third-party impressions that fill in for the app's own ads. */
    public boolean enableBackfillMetrics() {
        return this == ADAGOGO_AND_BFILL;
    }
}
