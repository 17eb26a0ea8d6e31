package com.obdaro.ads.config

/**
 * A slot as the app uses it: the networks to try, in order, and the targeting to send.
 */
data class SlotConfiguration(
    val networkOrder: List<AdNetworkConfig>,
    val targeting: Map<String, String>
) {
    companion object {
        @JvmField
        val EMPTY = SlotConfiguration(emptyList(), emptyMap())
    }
}
