/*
 * Holds the optional slot configuration for one ad context and flattens it into a list of entries,
 * each tagged with the context id and its slot id. A null property means that slot is not
 * configured for the context and is left out of the list.
 */
package com.obdaro.ads.config.data

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.ads.config.data.AdSlotDefinitionData.BannerSlotData
import com.obdaro.ads.config.data.AdSlotDefinitionData.NativeSlotData
import com.obdaro.ads.config.data.AdSlotDefinitionData.OtherSlotData

/**
 * Defines the configuration of all slot data for a given context.
 */
data class AdContextDefinitionData(
        val native: NativeSlotData? = null,
        val banner: BannerSlotData? = null,
        val leaderboard: OtherSlotData? = null,
        val rectangle: OtherSlotData? = null,
        val videoPlay: OtherSlotData? = null
) {

    /**
     * Entries follow a fixed order: native, banner, leaderboard, rectangle, then videoPlay. For
     * example, if only banner and rectangle are set, the result is two entries, BANNER then
     * RECTANGLE. If every slot is null, the list is empty.
     */
    fun asList(contextId: ContextId): List<IndexedAdSlotData> {
        // Each unset slot yields null through ?.let, and listOfNotNull drops those nulls.
        return listOfNotNull(
                native?.let { IndexedAdSlotData(contextId, SlotId.NATIVE, it) },
                banner?.let { IndexedAdSlotData(contextId, SlotId.BANNER, it) },
                leaderboard?.let { IndexedAdSlotData(contextId, SlotId.LEADER_BOARD, it) },
                rectangle?.let { IndexedAdSlotData(contextId, SlotId.RECTANGLE, it) },
                videoPlay?.let { IndexedAdSlotData(contextId, SlotId.VIDEOPLAY, it) }
        )
    }
}
