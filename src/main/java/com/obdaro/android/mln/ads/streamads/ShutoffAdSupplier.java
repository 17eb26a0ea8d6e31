/*
 * Wraps another ad supplier and stops calling it after its first absent result, so every later
 * call returns absent without reaching the delegate.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class ShutoffAdSupplier implements StreamAdSupplier {

    private final StreamAdSupplier delegate;
    /**
     * Never cleared, so one failure disables this instance for good.
     */
    private boolean shutoff = false;

    public ShutoffAdSupplier(StreamAdSupplier delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public Optional<AdInjectable.Injector> get() {
        Optional<AdInjectable.Injector> result = Optional.absent();
        if (!shutoff) {
            result = delegate.get();
            if (!result.isPresent()) {
                shutoff = true;
            }
        }
        return result;
    }

    /**
     * A null source fails at once through the constructor's null check.
     */
    public static StreamAdSupplier shutoffOnFail(StreamAdSupplier source) {
        return new ShutoffAdSupplier(source);
    }

}
