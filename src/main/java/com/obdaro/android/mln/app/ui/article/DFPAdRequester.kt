package com.obdaro.android.mln.app.ui.article

import android.content.Context

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.adapters.GoogleAdRequestUtils
import com.obdaro.android.mln.app.injection.AdModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView

import java.lang.ref.WeakReference

import rx.Observable
import rx.Single
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.add

import timber.log.Timber

/**
 * Requests DFP Ads.
 *
 * @param adModule the adModule used internally for ad configuration
 * @param dfpAdUnit the DFP ad unit id to serve the ad from
 * @param a9AdRequester if provided will be used to load A9 on all requests, otherwise a plain ad request is used
 * @param slotId the slot id used to look up the slot configuration
 */
class DFPAdRequester(private val adModule: AdModule, private val dfpAdUnit: String, val a9AdRequester: A9AdRequester?, val contextId: ContextId, val slotId: SlotId, val adSize: AdSize) {

    private var sub: Subscription? = null

    fun clearRequest() = sub?.unsubscribe()

    /**
     * Request a new ad for the given context.
     *
     * @param callback Result of ad request. Is null on error
     */
    fun requestAd(context: Context, category: String, subcategory: String, contentUrl: String?, callback: (adView: PublisherAdView?) -> Unit) {
        // cleanup old one
        sub?.unsubscribe()
        // Without an A9 requester a plain builder is used. The previous subscription was cancelled
        // above, so only the latest request can reach its callback. Cancelling also destroys an ad
        // view that has not been delivered yet.
        sub = (a9AdRequester?.request(context) ?: Single.just(PublisherAdRequest.Builder()))
                .map { builder -> setTargeting(builder, category, subcategory, contentUrl) }
                .flatMap { builder -> Observable.create(DFPOnSubscribe(context, dfpAdUnit, adSize, builder.build())).toSingle() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onSuccess ->
                    Timber.d("DFP Ad request successful context=%s slot=%s size=%s a9=%B -- nav=%s/%s link=%s", contextId, slotId, adSize, a9AdRequester != null, category, subcategory, contentUrl)
                    // The callback always runs on the main thread, once per request, unless the
                    // request is cleared first.
                    callback(onSuccess)
                }, { onError ->
                    Timber.i(onError, "DFP Ad: %s (context=%s slot=%s size=%s a9=%B -- nav=%s/%s %s)", onError.message ?: onError, contextId, slotId, adSize, a9AdRequester != null, category, subcategory, contentUrl)
                    // Any failure reaches the caller as null, including a load error or a
                    // collected context.
                    callback(null)
                })
    }

    /**
     * This mutates the given builder and returns the same instance.
     */
    private fun setTargeting(builder: PublisherAdRequest.Builder, category: String, subcategory: String, contentUrl: String?): PublisherAdRequest.Builder {

        val adSlotConfiguration = adModule.adConfiguration.getSlotConfiguration(contextId, slotId)

        // A null or blank content URL is left off the request rather than sent empty.
        if (!contentUrl.isNullOrBlank()) {
            builder.setContentUrl(contentUrl)
        }

        GoogleAdRequestUtils.getMediationExtras(adModule.appAdvisor, category, subcategory, adSlotConfiguration.targeting).forEach { builder.addNetworkExtras(it) }

        builder.setLocation(MobileLocalNews.getDetectedLocation())

        return builder
    }

    /**
     * Create an rx.Observable that subscribes to a PublisherAdView that is loading the given adRequest.
     */
    internal class DFPOnSubscribe(context: Context, val adUnit: String, val adSize: AdSize, val adRequest: PublisherAdRequest) : Observable.OnSubscribe<PublisherAdView> {

        // use weak ref so the context isn't held on to
        val contextRef = WeakReference(context)

        override fun call(t: Subscriber<in PublisherAdView>?) {
            val subscriber = t!! // for clarity
            val context = contextRef.get()

            // The context has been collected, so the observable completes without a view. The
            // single built from it then fails, and the callback receives null.
            if (context == null) {
                if (!subscriber.isUnsubscribed) subscriber.onCompleted()
            } else {
                // This is set once the view has been handed over or has failed, so the teardown
                // below will not destroy it.
                var unsubscribed = false
                val adView = PublisherAdView(context).apply {

                    tag = context.getString(R.string.bottom_banner_behavior_dodge_me)

                    setAdUnitId(adUnit)
                    setAdSizes(adSize)

                    adListener = object : AdListener() {

                        override fun onAdLoaded() {
                            // The flag is set before onNext/onCompleted because completing
                            // triggers the teardown. Without it, the delivered view would be
                            // destroyed.
                            if (!subscriber.isUnsubscribed) {
                                // the delivered view now belongs to the receiver, so keep it alive
                                unsubscribed = true
                                subscriber.onNext(this@apply)
                                subscriber.onCompleted()
                            }
                        }

                        override fun onAdFailedToLoad(errorCode: Int) {

                            // A failure reported after the view was delivered is ignored.
                            if (!unsubscribed) {
                                val errorReason = when (errorCode) {
                                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error, an invalid response was received from the ad server."
                                    AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid ad request, possibly an incorrect ad unit ID was given."
                                    AdRequest.ERROR_CODE_NETWORK_ERROR -> "The ad request was unsuccessful due to network connectivity."
                                    AdRequest.ERROR_CODE_NO_FILL -> "The ad request was successful, but no ad was returned due to lack of ad inventory."
                                    else -> "errorCode: $errorCode"
                                }

                                if (!subscriber.isUnsubscribed) subscriber.onError(Error(errorReason)).also {
                                    unsubscribed = true
                                }
                            }
                        }

                    }
                }

                // release the ad view once the subscriber goes away
                subscriber.add {
                    // The view is destroyed only if it was neither delivered nor failed before the
                    // subscriber went away.
                    if (!unsubscribed) {
                        unsubscribed = true

                        adView.destroy()
                    }
                }

                // Start loading ads here...
                adView.loadAd(adRequest)
            }
        }

    }
}
