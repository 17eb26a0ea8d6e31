package com.obdaro.ads.config.data

import com.obdaro.ads.config.constants.ContextId

/**
 * This data class contains all ad slot data,
 * grouped by the context in which the slots appear.
 */
data class AdSlotData(
    val appOpen: AdContextDefinitionData? = null,
    val frontPage: AdContextDefinitionData? = null,
    val category: AdContextDefinitionData? = null,
    val article: AdContextDefinitionData? = null,
    val media: AdContextDefinitionData? = null
) {
    /**
     * Converts the ad slot data into a list with one entry per
     * context, each being the list of [IndexedAdSlotData]
     * tagged with the matching [ContextId].
     *
     * Includes only non-null ad slot data.
     */
    fun asList() = listOfNotNull(
        appOpen?.asList(ContextId.APP_OPEN),
        frontPage?.asList(ContextId.FRONT_PAGE),
        category?.asList(ContextId.CATEGORY),
        article?.asList(ContextId.ARTICLE),
        media?.asList(ContextId.MEDIA)
    )

    fun asFlatList() = asList().flatten()
}
