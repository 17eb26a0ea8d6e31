package com.obdaro.android.mln.app.ui.article

import android.content.Context

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdLoader
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest

import java.lang.ref.WeakReference

import rx.Observable
import rx.Single
import rx.Subscriber
import rx.observers.SafeSubscriber
import rx.schedulers.Schedulers

import timber.log.Timber

/**
 * Requests DFP Ads via an A9 Request.
 *
 * @param adSize the ad size you want to serve for this request
 * @param slotId the slot id the A9 backend should be informed of this request is serving for
 */
class A9AdRequester(adSize: AdSize, slotId: String) {

    private val adSize = DTBAdSize(adSize.width, adSize.height, slotId)

    /**
     * Request a new ad for the given context.
     */
    fun request(context: Context): Single<PublisherAdRequest.Builder> {
        Timber.d("Making A9 Ad request")
        return Observable.create(LoadOnSubscribe(context, adSize))
                .subscribeOn(Schedulers.io())
                .map { response -> DTBAdUtil.INSTANCE.createPublisherAdRequestBuilder(response) }
                .toSingle()
                .onErrorReturn { throwable -> PublisherAdRequest.Builder() }
    }

    /**
     * Create an rx.Observable that subscribes with communication to an A9 Ad Request
     */
    internal class LoadOnSubscribe(context: Context, val adSize: DTBAdSize) : Observable.OnSubscribe<DTBAdResponse> {

        // use weak ref so the context isn't held on to
        private val contextRef = WeakReference(context)

        override fun call(subscriber: Subscriber<in DTBAdResponse>) {
            val safeSub = SafeSubscriber<DTBAdResponse>(subscriber)
            val loader = contextRef.get()?.let { context ->
                DTBAdLoader.Factory.createAdLoader(context).apply { setSizes(adSize) }
            }

            if (loader == null) {
                if (!safeSub.isUnsubscribed) {
                    safeSub.onCompleted()
                }
            } else {
                loader.loadAd(object : DTBAdCallback {
                    override fun onFailure(error: AdError) {
                        safeSub.onError(Error("errorCode=${error.code} errorMessage=${error.message}"))
                    }

                    override fun onSuccess(response: DTBAdResponse) {
                        safeSub.onNext(response)
                        safeSub.onCompleted()
                    }
                })
            }
        }
    }
}
