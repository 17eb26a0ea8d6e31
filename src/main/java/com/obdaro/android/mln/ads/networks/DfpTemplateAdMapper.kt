/*
 * Converts a DFP custom template ad into the app-open ad. It yields null when
 * NativeDfpAppOpenAd.create returns an empty result, so TemplateAdRequest's requestAd can return
 * null.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpAppOpenAd
import com.google.android.gms.ads.formats.NativeCustomTemplateAd

import rx.functions.Func1

/**
 * Maps a [NativeCustomTemplateAd] to [NativeDfpAppOpenAd]
 */
internal object DfpTemplateAdMapper : Func1<NativeCustomTemplateAd, NativeDfpAppOpenAd?> {
  override fun call(it: NativeCustomTemplateAd): NativeDfpAppOpenAd? {
    return NativeDfpAppOpenAd.create(it).orNull()
  }
}
