/*
 * Maps each fill option to one of four prebuilt, shared banner blueprints. Each blueprint lists
 * adapter suppliers under the banner type and the default content tag. Suppliers are stored rather
 * than adapters, so each get() creates a fresh MlnAdAdapter or GoogleMediationAdapter.
 */
package com.obdaro.android.mln.ads.mediation;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.ads.adapters.MlnAdAdapter;
import com.google.common.base.Supplier;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The banner plans of the app's fill options: the app's own (Adagogo) ads, Google (DFP) ads, or the app's
 * own ads first with Google as backfill.
 */
public class BlueprintFactory {
    private static final Supplier<BannerClientAdapter> MLN_ADAPTER = new Supplier<BannerClientAdapter>() {
        @Override
        public BannerClientAdapter get() {
            return new MlnAdAdapter();
        }
    };

    private static final Supplier<BannerClientAdapter> GOOGLE_ADAPTER = new Supplier<BannerClientAdapter>() {
        @Override
        public BannerClientAdapter get() {
            return new GoogleMediationAdapter();
        }
    };

    private static final Blueprint NO_ADS = Blueprint.builder("none").build();

    private static final Blueprint DFP_ONLY = Blueprint.builder("dfp")
            .add(MediatedAdType.BANNER, Blueprint.DEFAULT_CONTENT_TAG, GOOGLE_ADAPTER)
            .build();

    private static final Blueprint ADAGOGO_ONLY = Blueprint.builder("adagogo")
            .add(MediatedAdType.BANNER, Blueprint.DEFAULT_CONTENT_TAG, MLN_ADAPTER)
            .build();

    /**
     * The two adapters are added in this order, MlnAdAdapter before GoogleMediationAdapter, which
     * is the order the blueprint lists them for the banner slot.
     */
    private static final Blueprint ADAGOGO_AND_BACKFILL = Blueprint.builder("adagogo+backfill")
            .add(MediatedAdType.BANNER, Blueprint.DEFAULT_CONTENT_TAG, MLN_ADAPTER)
            .add(MediatedAdType.BANNER, Blueprint.DEFAULT_CONTENT_TAG, GOOGLE_ADAPTER)
            .build();

    private BlueprintFactory() {
    }

    public static Blueprint getInstance(AdNetworkFillOption fillOption) {
        // A null option throws NullPointerException here. NONE, and any value not listed, falls
        // through to the empty blueprint, which has no banner adapters.
        switch (checkNotNull(fillOption)) {
            case DFP_ONLY:
                return DFP_ONLY;
            case ADAGOGO_ONLY:
                return ADAGOGO_ONLY;
            case ADAGOGO_AND_BFILL:
                return ADAGOGO_AND_BACKFILL;
            case NONE:
            default:
                return NO_ADS;
        }
    }
}
