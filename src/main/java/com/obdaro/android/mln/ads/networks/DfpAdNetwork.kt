/*
 * Serves DFP native ads in two contexts: content ads on the front page and template ads on app
 * open. Factory builds the network only from a DfpConfig. supports tells which context and slot
 * pairs apply, and createNativeRequest returns the request type that matches the context. Each
 * request's requestAd blocks on the Rx loader, maps the emitted ad and returns the first result,
 * or null.
 */
package com.obdaro.android.mln.ads.networks

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.SlotId
import com.obdaro.android.mediation.AppAdvisor
import com.obdaro.android.mln.app.data.ads.NativeAd
import com.obdaro.android.mln.app.interactor.utils.GoogleNativeAdRequestUtils
import com.google.android.gms.ads.doubleclick.PublisherAdRequest

import rx.lang.kotlin.firstOrNull

class DfpAdNetwork(
    val adUnitId: String,
    val templateId: String?,
    val appAdvisor: AppAdvisor
) : AdNetwork.Native {

  class Factory(val appAdvisor: AppAdvisor) : AdManager.NetworkFactory {
    override fun createNetwork(networkConfig: AdNetworkConfig): AdNetwork {
      // Any config other than a DfpConfig throws an IllegalStateException through error.
      return (networkConfig as? AdNetworkConfig.DfpConfig)?.let {
        DfpAdNetwork(it.adUnitId, it.appOpenTemplateId, appAdvisor)
      } ?: error("Unable to create DfpSlotNetwork from $networkConfig")
    }
  }

  init {
    PublisherAdRequest.Builder().build()
  }

  override fun supports(contextId: ContextId, slotId: SlotId): Boolean {
    // && binds tighter than ||, so the templateId check applies only to APP_OPEN. For example,
    // FRONT_PAGE with a null templateId still gives true.
    return slotId == SlotId.NATIVE && (contextId == ContextId.FRONT_PAGE || contextId == ContextId.APP_OPEN && templateId != null)
  }

  override fun createNativeRequest(contextId: ContextId): AdRequest.Native {
    return when (contextId) {
      // This branch is taken even when templateId is null; the failure is then deferred to
      // requestAd.
      ContextId.APP_OPEN -> TemplateAdRequest(adUnitId, templateId, appAdvisor)
      ContextId.FRONT_PAGE -> ContentAdRequest(adUnitId, appAdvisor)
      else -> error("Unable to request ad for context $contextId")
    }
  }

  class ContentAdRequest(
      val adUnitId: String,
      val appAdvisor: AppAdvisor
  ) : AdRequest.Native() {

    /**
     * Blocks the calling thread until the loader emits or completes. The result is null when
     * nothing is emitted or when the mapper returns null.
     */
    override fun requestAd(context: Context, targeting: AdTargeting): NativeAd? {
      return GoogleNativeAdRequestUtils.loadDfpNativeContentAd(
          context, appAdvisor, adUnitId,
          targeting.categoryName,
          targeting.subcategoryName,
          targeting.advice
      ).map(DfpContentAdMapper)
          .toBlocking()
          .firstOrNull()
    }
  }

  class TemplateAdRequest(
      val adUnitId: String,
      val templateId: String?,
      val appAdvisor: AppAdvisor
  ) : AdRequest.Native() {

    override fun requestAd(context: Context, targeting: AdTargeting): NativeAd? {
      // Throws IllegalStateException rather than returning null when no template id was
      // configured.
      val id = templateId ?: error("Unable to request DFP template ad without a templateId")
      return GoogleNativeAdRequestUtils.loadDfpTemplateAd(
          context, appAdvisor, adUnitId,
          id, targeting.categoryName,
          targeting.subcategoryName,
          targeting.advice
      ).map(DfpTemplateAdMapper)
          .toBlocking()
          .firstOrNull()
    }
  }
}
