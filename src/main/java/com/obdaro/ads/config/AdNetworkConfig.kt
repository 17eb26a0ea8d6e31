package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType

/**
 * One configured ad network, keyed by [id] in the ad configuration.
 */
sealed class AdNetworkConfig {
    abstract val id: String
    abstract val type: NetworkType

    /** The app's own ad server (Adagogo); its urls come from the app settings. */
    data class MlnConfig(override val id: String) : AdNetworkConfig() {
        override val type: NetworkType get() = NetworkType.MLN
    }

    data class DfpConfig(
        override val id: String,
        val adUnitId: String,
        val appOpenTemplateId: String?
    ) : AdNetworkConfig() {
        override val type: NetworkType get() = NetworkType.DFP
    }

    data class FacebookConfig(
        override val id: String,
        val placement: String?
    ) : AdNetworkConfig() {
        override val type: NetworkType get() = NetworkType.FACEBOOK
    }
}
