/*
 * Builds a deferred Rx request for a front-page box or app-open native ad and wraps the outcome in
 * a LoadingResult. create maps the position type to a ContextId. When the Observable is
 * subscribed, requestAd asks the ad manager for the matching ad on the io scheduler and wraps it
 * in an Applier. That Applier, later given an AppLoadingActivity, prefetches the ad image and
 * stores the ad in the AdModule.
 */
package com.obdaro.android.mln.application.loading

import android.content.Context
import android.location.Location

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.ads.networks.AdTargeting
import com.obdaro.android.mln.app.data.ads.AppOpenNativeAd
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.NativeBoxAd
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.kotlin.WeakRef
import com.squareup.picasso.Picasso

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import rx.Observable
import rx.schedulers.Schedulers

import timber.log.Timber

class KotlinNativeAdLoader(context: Context,
                           val contextId: ContextId,
                           val adModule: AdModule
) {


    /**
     * Held weakly so a pending request does not keep the Context alive; once the Context is
     * collected, requestAd returns null.
     */
    private val context: Context? by WeakRef(context)

    fun requestAd(location: Location?): LoadingResult.Applier? {
        return context?.let {
            val result = when (contextId) {
                ContextId.FRONT_PAGE -> {
                    val target = AdTargeting("Front Page", "Front Page", location)
                    adModule.adManager.createNativeRequester<NativeBoxAd>(contextId, target).request(it)
                }
                ContextId.APP_OPEN -> {
                    val target = AdTargeting("App Open", "App Open", location)
                    adModule.adManager.createNativeRequester<AppOpenNativeAd>(contextId, target).request(it)
                }
                else -> throw IllegalStateException("Unable to request ad for unsupported ContextId ${contextId}")
            }
            // This is a non-local return from requestAd because let is inline; a null context
            // skips the block and the method returns null.
            return createApplier(result)
        }
    }

    /**
     * Null or any other NativeAd type yields no Applier, which create reports as unable to find
     * ad.
     */
    private fun createApplier(nativeAd: NativeAd?): LoadingResult.Applier? {
        return when (nativeAd) {
            is AppOpenNativeAd -> object : LoadingResult.Applier {
                override fun applyLoadingResult(activity: AppLoadingActivity) {
                    // fetch only warms Picasso's cache with the image before the ad is stored.
                    Picasso.with(activity).load(nativeAd.imageUri.toString()).fetch()
                    adModule.setAppOpenNativeAd(nativeAd)
                }
            }
            is NativeBoxAd -> object : LoadingResult.Applier {
                override fun applyLoadingResult(activity: AppLoadingActivity) {
                    Picasso.with(activity).load(nativeAd.imageUri.toString()).fetch()
                    adModule.setFrontPageBoxNativeAd(nativeAd)
                }
            }
            else -> null
        }
    }

    companion object {
        @JvmField
        val TAG: String = KotlinNativeAdLoader::class.java.simpleName

        @JvmStatic
        fun create(context: Context, location: Location, positionType: MlnAdType): Observable<LoadingResult> {
            val adModule = MobileLocalNews.getAdModule()
            val name = "$TAG-${positionType.name}"
            // The elapsed time is taken when create runs, not when the request does; name reads
            // like KotlinNativeAdLoader-MOBILE_OPEN.
            val ms = AppLoadingActivity.getElapsedMs()
            // Unknown types throw synchronously, before any Observable exists, so onErrorReturn
            // cannot catch them.
            val contextId = when (positionType) {
                MlnAdType.MOBILE_FRONT_BOX -> ContextId.FRONT_PAGE
                MlnAdType.MOBILE_OPEN -> ContextId.APP_OPEN
                else -> throw IllegalStateException("Unknown position type ${positionType.name}")
            }
            val loader = KotlinNativeAdLoader(context, contextId, adModule)
            // defer delays requestAd until subscription so it runs on io; a timeout after 3
            // seconds is logged at info and other errors as warnings, and both end in an ad
            // requestError result.
            return Observable.defer { Observable.just(loader.requestAd(location)?.let { LoadingResult(name, ms, it) } ?: LoadingResult("$name unable to find ad", ms)) }
                    .subscribeOn(Schedulers.io())
                    .timeout(3, TimeUnit.SECONDS)
                    .onErrorReturn { when (it) {
                        is TimeoutException -> Timber.i("Timed out while requesting ad for %s", positionType.name)
                        else -> Timber.w(it,"Hit error while at tempting to request ad for %s",positionType.name)
                    }
                        LoadingResult("$name ad requestError", ms)}
        }
    }
}
