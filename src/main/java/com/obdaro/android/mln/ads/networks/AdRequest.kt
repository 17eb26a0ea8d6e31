/*
 * Sealed base for a single network's ad request, which returns an ad or null when it is unfilled.
 * Native fixes the ad type to NativeAd.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context
import com.obdaro.android.mln.app.data.ads.NativeAd

sealed class AdRequest<AD> {
    abstract fun requestAd(context: Context, targeting: AdTargeting): AD?

    abstract class Native : AdRequest<NativeAd>()
}
