package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

/**
 * Sends an {@link MlnAdRequest} to the ad server and reads its answer.
 */
public interface MlnAdRequestProcessor {
    MlnAdResponse request(Context context, MlnAdRequest request);
}
