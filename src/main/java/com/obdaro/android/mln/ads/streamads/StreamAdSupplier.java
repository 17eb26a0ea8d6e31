/*
 * Common contract for ad sources: each call yields an injector or absent.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;

public interface StreamAdSupplier extends Supplier<Optional<AdInjectable.Injector>> {
}
