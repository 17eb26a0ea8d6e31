package com.obdaro.android.mln.ads.mediation;

import android.app.Activity;

import com.obdaro.android.mln.ads.adapters.DfpMediationAdapter;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.google.android.gms.ads.AdSize;

/**
 * Creates the Google client that serves a mediation id: the app's banners go through DFP.
 */
public class MediatorFactory {
    private MediatorFactory() {
    }

    public static GoogleMediationAdapter.GmAdAdapter getMediatorForId(Activity activity, MediatorId mediatorId, AdSize adSize) {
        return new DfpMediationAdapter(activity, mediatorId, adSize);
    }
}
