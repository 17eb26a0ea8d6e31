package com.obdaro.ads.config.constants

/**
 * The kinds of ad network an ad configuration can name (the "type" of a network entry).
 */
enum class NetworkType {
    MLN,
    DFP,
    FACEBOOK
}
