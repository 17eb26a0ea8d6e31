/*
 * Builds one AdNetwork per configured network through the factory registered for its type, then
 * assembles native ad requesters from a slot's ordered network list. Callers build it through
 * create, and an optional Config block there registers factories and sets throwOnError. The init
 * block resolves every network exactly once, so factories added to the Config map afterwards are
 * never used. createNativeRequester reads the slot configuration, keeps the listed networks that
 * are native and support the context and slot, and wraps their requests in an AdRequester together
 * with merged targeting.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mln.app.data.ads.NativeAd
import timber.log.Timber

class AdManager internal constructor(
    val adConfiguration: AdConfiguration,
    managerConfig: Config
) {

    interface NetworkFactory {
        fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork
    }

    data class Config internal constructor(
        val factories: MutableMap<NetworkType, NetworkFactory> = mutableMapOf(),
        var throwOnError: Boolean = false
    )

    companion object {
        @JvmStatic
        fun create(adConfiguration: AdConfiguration): AdManager =
            AdManager(adConfiguration, Config())

        fun create(adConfiguration: AdConfiguration, block: Config.() -> Unit): AdManager {
            val config = Config().apply(block)
            return AdManager(adConfiguration, config)
        }
    }

    /**
     * Keyed by the network config id, which is the same id that slot networkOrder entries are
     * matched against in findNetworks.
     */
    private val adNetworks: Map<String, AdNetwork>

    /**
     * Declared above the init block so that it is already assigned when init reads it, because
     * Kotlin runs property initializers and init blocks in declaration order.
     */
    private val throwOnError = managerConfig.throwOnError

    init {
        // A config whose type has no factory either throws or is logged and dropped. For configs a
        // (factory present) and b (none) with throwOnError false, the map holds only a. If two
        // configs share an id, toMap keeps the later one.
        adNetworks =
            adConfiguration.adNetworks.values.map { networkConfig ->
                managerConfig.factories[networkConfig.type]?.createNetwork(networkConfig)?.let { network ->
                    Timber.d("Created ad network for %s : %s", networkConfig.id, network)
                    networkConfig.id to network
                } ?: if (throwOnError) {
                    throw IllegalStateException("No Factory found to create network ${networkConfig.id} of type ${networkConfig.type} for config $networkConfig")
                } else {
                    Timber.e("No Factory foudn to create network ${networkConfig.id} of type ${networkConfig.type} for config $networkConfig")
                    null
                }
            }.filterNotNull().toMap()

        Timber.i("Created AdManager with ${adNetworks.size} networks: ${adNetworks.keys}")
    }


    fun <T : NativeAd> createNativeRequester(contextId: ContextId, targeting: AdTargeting): AdRequester<NativeAd> {
        val slotId = SlotId.NATIVE
        val slotConfig = adConfiguration.getSlotConfiguration(contextId, slotId)
        val nativeNetworks =
            findNetworks<AdNetwork.Native>(slotConfig.networkOrder.map { it.id }, contextId, slotId)

        val waterfall = nativeNetworks.map { it.createNativeRequest(contextId) }
        // Entries from the slot configuration's targeting are added onto the caller's targeting to
        // form the requester's targeting.
        val slotTargeting = targeting.update {
            advice.putAll(slotConfig.targeting)
        }

        val requester =
            AdRequester(waterfall, slotTargeting)
        Timber.d(
            "Created native requester for context %s %s %s [%s]",
            contextId,
            requester,
            targeting,
            waterfall
        )

        return requester
    }

    /**
     * Keeps the order of networkNames. A name that is missing or not supported is dropped with a
     * warning. For the order [x, y, z], where y is not configured and z rejects the slot, the
     * result is [x]. A network of the wrong type always throws, regardless of throwOnError.
     */
    private inline fun <reified T : AdNetwork> findNetworks(
        networkNames: List<String>,
        contextId: ContextId,
        slotId: SlotId
    ): List<T> =
        networkNames.map { name ->
            adNetworks[name]?.let {
                (it as? T)
                    ?: throw IllegalStateException("Found network but it was the wrong type ${it.javaClass} (expected ${T::class.java}")
            }.let { network ->
                if (network?.supports(contextId, slotId) == false) {
                    Timber.w("Found network $name ($network) for $contextId, $slotId but request isn't supported")
                    null
                } else {
                    if (network == null) {
                        Timber.w("Unable to find configured network with name $name for $contextId, $slotId")
                    }
                    network
                }
            }
        }.filterNotNull()
}
