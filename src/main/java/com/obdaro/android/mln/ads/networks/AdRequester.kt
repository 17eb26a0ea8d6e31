/*
 * Runs a waterfall of ad requests in order with fixed targeting and returns the first non-null ad,
 * or null when every request throws or returns null.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context
import timber.log.Timber

open class AdRequester<AD>(waterfall: List<AdRequest<out AD>>, val targeting: AdTargeting) {

    /**
     * With no requests, request always returns null.
     */
    class EMPTY<AD> : AdRequester<AD>(emptyList(), AdTargeting.NONE)

    val waterfall = waterfall as List<AdRequest<AD>>

    fun request(context: Context): AD? {
        Timber.d("Requesting ad against ${waterfall.size} networks with targeting $targeting")
        // Tries each request in order and stops at the first one that fills
        return waterfall.fold<AdRequest<AD>, AD?>(
            null,
            operation = { ad: AD?, request: AdRequest<AD> ->
                if (ad != null) return ad
                Timber.d("Requesting ad against $request")
                try {
                    request.requestAd(context, targeting)
                } catch (t: Throwable) {
                    Timber.e(
                        t,
                        "Failed when attempting to request ad from %s",
                        request
                    )
                    // A request that throws counts as unfilled, so the waterfall moves on to the
                    // next network.
                    null
                }?.also {
                    Timber.d("Filled ad from network %s (%s)", request, targeting)
                } ?: run {
                    Timber.i("Failed to fill ad request %s : %s", request, targeting)
                    // Here ad is null, so the accumulator stays null. For [A throws, B empty, C
                    // fills, D], the result is C's ad and D is never called.
                    ad
                }
            }
        )

    }
}
