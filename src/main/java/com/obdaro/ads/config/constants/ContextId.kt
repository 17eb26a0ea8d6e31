package com.obdaro.ads.config.constants

/**
 * The screens (contexts) an ad slot can appear in; the keys of [com.obdaro.ads.config.data.AdSlotData].
 */
enum class ContextId {
    APP_OPEN,
    FRONT_PAGE,
    CATEGORY,
    ARTICLE,
    MEDIA
}
