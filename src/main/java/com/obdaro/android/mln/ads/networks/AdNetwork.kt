/*
 * Contract for an ad network: it reports which context and slot pairs it serves, and Native
 * networks create native requests.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId

interface AdNetwork {
    interface Native : AdNetwork {
        fun createNativeRequest(contextId: ContextId): AdRequest.Native
    }

    fun supports(contextId: ContextId, slotId: SlotId): Boolean
}
