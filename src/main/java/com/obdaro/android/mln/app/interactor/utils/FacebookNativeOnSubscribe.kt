/*
 * Turns the Facebook SDK's callback-based native ad load into an Observable that emits the loaded
 * ad once and completes. On no fill, on a load error, or when the context is gone, it completes
 * without emitting. requestNativeAd wraps this, subscribing on the Android main thread and
 * dropping items under backpressure. Each subscription creates and loads a new ad.
 */
package com.obdaro.android.mln.app.interactor.utils

import android.content.Context

import com.obdaro.android.mln.kotlin.WeakRef
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.NativeAd

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

import timber.log.Timber

class FacebookNativeOnSubscribe(
    context: Context,
    private val placementId: String
) : Observable.OnSubscribe<NativeAd> {

    /**
     * May read as null when call runs, in which case the stream completes empty and nothing is
     * loaded.
     */
    private val context by WeakRef(context)

    override fun call(sub: Subscriber<in NativeAd>) {
        // SafeSubscriber stops events after the first terminal call, so a late callback cannot
        // emit again.
        val safeSub = SafeSubscriber(sub)
        val facebookAd = context
            ?.let { NativeAd(it, placementId) }
            ?: return safeSub.onCompleted()

        facebookAd.adListener = object : AdListener {
            override fun onAdClicked(ad: Ad?) {
                Timber.d("Facebook ad was clicked %s", ad)
            }

            override fun onAdLoaded(ad: Ad?) {
                // A callback for any other ad instance throws instead of emitting.
                if (ad != facebookAd) {
                    error("Ad Loaded but it wasn't the one we requested")
                }

                Timber.d("Facebook ad loaded %s", ad)
                safeSub.onNext(facebookAd)
                safeSub.onCompleted()
            }

            // Every error, including no fill, is logged and ends in plain completion, so
            // downstream never sees onError from here.
            override fun onError(ad: Ad?, adError: AdError?) {
                when (adError!!.errorCode) {
                    AdError.NO_FILL_ERROR_CODE -> Timber.d("No facebook ad fill found")
                    else -> Timber.d(
                        "Failed to load ad: (code %s) %s",
                        adError.errorCode,
                        adError.errorMessage
                    )
                }
                safeSub.onCompleted()

            }
        }

        // The load starts only after the listener is set, so no callback can be missed.
        facebookAd.loadAd()
    }

    companion object {
        @JvmStatic
        fun requestNativeAd(
            context: Context,
            placementId: String
        ): Observable<NativeAd> {
            return Observable.create(FacebookNativeOnSubscribe(context, placementId))
                .subscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
        }
    }
}
