package com.obdaro.ads.config.data

/**
 * This data class contains the network keys and targeting corresponding
 * to the client-provided named slot.
 */
sealed class AdSlotDefinitionData(
    /**
     * Contains a list of network keys specifying
     * the network order for the slot.
     */
    val networkOrder: List<String>?,
    /**
     * Defines request targeting data for ad slot corresponding
     * to the key of the slot.
     */
    val targeting: Map<String, String>?
) {
    /**
     * Defines the slot data for a native slot.
     */
    class NativeSlotData(
        networkOrder: List<String>? = null,
        targeting: Map<String, String>? = null,
        /**
         * Contains settings for the slot.
         */
        val settings: Settings? = null
    ) : AdSlotDefinitionData(networkOrder, targeting) {
        data class Settings(
            /**
             * Determines the minimum spacing between ads.
             */
            val minimumSpacing: Int? = null
        )
    }

    /**
     * Defines the slot data for a banner slot.
     */
    class BannerSlotData(
        networkOrder: List<String>? = null,
        targeting: Map<String, String>? = null,
        /**
         * Contains settings for the slot.
         */
        val settings: Settings? = null
    ) : AdSlotDefinitionData(networkOrder, targeting) {
        data class Settings(
            /**
             * Defines the delay between ad requests
             * if the banner is being rotated.
             */
            val rotationDelay: Int? = null,
            /**
             * Whether the banner waits for a native load.
             */
            val waitsOnNativeLoad: Boolean? = null
        )
    }

    class OtherSlotData(
        networkOrder: List<String>? = null,
        targeting: Map<String, String>? = null
    ) : AdSlotDefinitionData(networkOrder, targeting)
}
