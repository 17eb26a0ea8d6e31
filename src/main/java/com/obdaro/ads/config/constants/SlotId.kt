package com.obdaro.ads.config.constants

/**
 * The slots of a context; the keys of [com.obdaro.ads.config.data.AdContextDefinitionData].
 */
enum class SlotId {
    NATIVE,
    BANNER,
    LEADER_BOARD,
    RECTANGLE,
    VIDEOPLAY
}
