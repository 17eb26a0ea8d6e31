package com.obdaro.ads.config

import com.google.gson.Gson
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.ads.config.data.AdSlotData
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import timber.log.Timber
import java.io.IOException
import java.io.Reader

/**
 * The app's ad configuration: the ad networks it may use and, per context and slot, the order
 * in which to try them and the targeting to send. Fetched from the ad config host.
 */
class AdConfiguration(
    val adNetworks: Map<String, AdNetworkConfig>,
    private val slots: Map<Pair<ContextId, SlotId>, SlotConfiguration>
) {

    /**
     * The configuration of a slot; a slot that isn't configured has no networks and no targeting.
     */
    fun getSlotConfiguration(contextId: ContextId, slotId: SlotId): SlotConfiguration =
        slots[contextId to slotId] ?: SlotConfiguration.EMPTY

    override fun toString() = "AdConfiguration(networks=${adNetworks.keys}, slots=${slots.keys})"

    private class NetworkData(
        val type: String? = null,
        val adUnitId: String? = null,
        val appOpenTemplateId: String? = null,
        val placement: String? = null
    )

    private class ConfigurationData(
        val networks: Map<String, NetworkData>? = null,
        val slots: AdSlotData? = null
    )

    companion object {
        /** No networks and no slots: no ads (the configuration when none can be had). */
        @JvmField
        val EMPTY = AdConfiguration(emptyMap(), emptyMap())

        /**
         * Fetches the configuration of app [appId] from `<host>/v1/apps/<appId>/adconfig.json`
         * ([host] may carry a scheme, else https is used). An unreachable or unreadable
         * configuration gives an empty one (no ads) rather than an error, so the app still starts.
         */
        @JvmStatic
        fun create(okHttpClient: OkHttpClient, host: String, appId: String): Observable<AdConfiguration> =
            Observable.fromCallable { fetch(okHttpClient, configUrl(host, appId)) }
                .onErrorReturn { t ->
                    Timber.w(t, "Unable to load the ad configuration from %s, running without ads", host)
                    EMPTY
                }

        private fun configUrl(host: String, appId: String): String {
            val base = (if (host.contains("://")) host else "https://$host").trimEnd('/')
            return "$base/v1/apps/$appId/adconfig.json"
        }

        private fun fetch(okHttpClient: OkHttpClient, url: String): AdConfiguration {
            Timber.d("Loading ad configuration from %s", url)
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("Ad configuration request failed with HTTP ${response.code()}")
                }
                val body = response.body() ?: throw IOException("Empty ad configuration response")
                return parse(body.charStream())
            }
        }

        private fun parse(reader: Reader): AdConfiguration {
            val data = Gson().fromJson(reader, ConfigurationData::class.java)
                ?: throw IOException("Empty ad configuration")

            val networks = LinkedHashMap<String, AdNetworkConfig>()
            data.networks?.forEach { (id, network) ->
                toNetworkConfig(id, network)?.let { networks[id] = it }
                    ?: Timber.w("Skipping ad network %s of unknown type or without an ad unit/placement: %s", id, network.type)
            }

            val slots = LinkedHashMap<Pair<ContextId, SlotId>, SlotConfiguration>()
            data.slots?.asFlatList()?.forEach { slot ->
                val order = slot.data.networkOrder.orEmpty().mapNotNull { name ->
                    networks[name] ?: null.also {
                        Timber.w("Slot %s/%s names unknown network %s", slot.contextId, slot.slotId, name)
                    }
                }
                slots[slot.contextId to slot.slotId] = SlotConfiguration(order, slot.data.targeting.orEmpty())
            }

            return AdConfiguration(networks, slots)
        }

        private fun toNetworkConfig(id: String, network: NetworkData): AdNetworkConfig? {
            val type = NetworkType.values().firstOrNull { it.name.equals(network.type, ignoreCase = true) }
            return when (type) {
                NetworkType.MLN -> AdNetworkConfig.MlnConfig(id)
                NetworkType.DFP -> network.adUnitId?.let {
                    AdNetworkConfig.DfpConfig(id, it, network.appOpenTemplateId)
                }
                NetworkType.FACEBOOK -> network.placement?.let { AdNetworkConfig.FacebookConfig(id, it) }
                null -> null
            }
        }
    }
}
