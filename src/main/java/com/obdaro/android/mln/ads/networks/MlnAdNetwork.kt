/*
 * Supplies native ads for the app-open and front-page contexts from the Mln ad server. supports
 * checks the slot type and the SUPPORTED list, then createNativeRequest picks one request class
 * per context. Each request builds an MlnAdRequest of its own ad type with empty advice and the
 * targeting location, fetches the response on the calling thread and wraps the first ad when the
 * response was filled. The factory needs nothing from its config.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.ads.adagogo.MlnAdRequest
import com.obdaro.android.mln.ads.adagogo.MlnAdType
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNAppOpenAd
import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNBoxAd

import kotlin.collections.emptyMap
import kotlin.jvm.JvmField

class MlnAdNetwork : AdNetwork.Native {
    /**
     * Both conditions must hold, so APP_OPEN paired with a slot other than NATIVE is rejected.
     */
    override fun supports(contextId: ContextId, slotId: SlotId) = slotId == SlotId.NATIVE &&
            SUPPORTED.contains(contextId)

    /**
     * Keep this in step with SUPPORTED: a context listed there but missing here would pass
     * supports and then throw.
     */
    override fun createNativeRequest(contextId: ContextId): AdRequest.Native = when (contextId) {
        ContextId.APP_OPEN -> AppOpenRequest()
        ContextId.FRONT_PAGE -> FrontBoxRequest()
        else -> error("Unable to request native ad for context $contextId")
    }

    class Factory : AdManager.NetworkFactory {
        /**
         * The config is ignored; each call returns a fresh network with no settings.
         */
        override fun createNetwork(networkConfig: AdNetworkConfig): MlnAdNetwork {
            return MlnAdNetwork()
        }
    }

    class AppOpenRequest : AdRequest.Native() {
        override fun requestAd(context: Context, targeting: AdTargeting): NativeAd? {
            val adRequest = MlnAdRequest.createRequest(
                MlnAdType.MOBILE_OPEN,
                EMPTY_ADVICE,
                targeting.location
            )

            // The response is read synchronously, so this blocks until the server answers.
            val response = adRequest.getResponse(context)
            return if (response.wasFilled()) {
                // Only the first ad of a filled response is used; the !! throws if that entry is
                // null.
                NativeMLNAppOpenAd(response.ads[0]!!)
            } else null
        }
    }

    class FrontBoxRequest : AdRequest.Native() {
        override fun requestAd(context: Context, targeting: AdTargeting): NativeAd? {
            val adRequest = MlnAdRequest.createRequest(
                MlnAdType.MOBILE_FRONT_BOX,
                EMPTY_ADVICE,
                targeting.location
            )

            val response = adRequest.getResponse(context)
            return if (response.wasFilled()) {
                // Same flow as AppOpenRequest, but with the front-box ad type and a box wrapper.
                NativeMLNBoxAd(response.ads[0]!!)
            } else null
        }
    }

    companion object {
        @JvmField
        val SUPPORTED = listOf(
            ContextId.APP_OPEN,
            ContextId.FRONT_PAGE
        )

        /**
         * Shared by both request classes, so no advice keys are sent.
         */
        private val EMPTY_ADVICE = emptyMap<String,String>()
    }
}
