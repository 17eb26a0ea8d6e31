/*
 * Converts a DFP native content ad into the app's box ad. It yields null when
 * NativeDfpBoxAd.create returns an empty result, and ContentAdRequest then passes that null on.
 */
package com.obdaro.android.mln.ads.networks

import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpBoxAd
import com.google.android.gms.ads.formats.NativeContentAd

import rx.functions.Func1

/**
 * Maps [NativeContentAd] to [NativeDfpBoxAd]
 */
internal object DfpContentAdMapper : Func1<NativeContentAd, NativeDfpBoxAd?> {
  override fun call(it: NativeContentAd): NativeDfpBoxAd? {
    return NativeDfpBoxAd.create(it).orNull()
  }
}
