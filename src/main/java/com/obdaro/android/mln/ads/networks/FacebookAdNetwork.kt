/*
 * Supplies native ads for the front-page native slot only, using a fixed placement id.
 * createNativeRequest hands back a request that loads one ad through FacebookNativeOnSubscribe,
 * wraps it as a box ad and blocks until the load finishes. The companion FACTORY builds the
 * network from a config and takes the placement only from a FacebookConfig.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.facebook.NativeFacebookBoxAd
import com.obdaro.android.mln.app.interactor.utils.FacebookNativeOnSubscribe

import kotlin.jvm.JvmField

import rx.lang.kotlin.firstOrNull

class FacebookAdNetwork(
    val placementId: String
) : AdNetwork.Native {


    /**
     * createNativeRequest throws for every context other than the front page, so callers should
     * check this first.
     */
    override fun supports(contextId: ContextId, slotId: SlotId): Boolean {
        return contextId == ContextId.FRONT_PAGE && slotId == SlotId.NATIVE
    }

    override fun createNativeRequest(contextId: ContextId): AdRequest.Native = when (contextId) {
        ContextId.FRONT_PAGE -> NativeAdRequest(placementId)
        else -> error("Unable to create native ad requester for contextId $contextId")
    }

    class NativeAdRequest(val placementId: String) : AdRequest.Native() {
        /**
         * Blocks the calling thread until the observable ends; firstOrNull turns an empty
         * completion (no fill, load error or a collected context) into a null result.
         */
        override fun requestAd(context: Context, targeting: AdTargeting): NativeAd? =
            FacebookNativeOnSubscribe.requestNativeAd(context, placementId)
                .map { NativeFacebookBoxAd(it) }
                .firstOrNull()
                .toBlocking()
                .first()
    }


    companion object {

        @JvmField
        val FACTORY = object : AdManager.NetworkFactory {

            override fun createNetwork(
                networkConfig: AdNetworkConfig
            ): AdNetwork {
                // If the config is not a FacebookConfig, or yields no placement, this throws
                // IllegalStateException and no network is built.
                return FacebookAdNetwork(
                    (networkConfig as? AdNetworkConfig.FacebookConfig)?.placement
                        ?: error("Unable to create FacebookAdNetwork from $networkConfig")
                )
            }
        }
    }
}
