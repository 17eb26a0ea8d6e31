/*
 * Wraps another StreamAdSupplier and stops asking it once limit ads have been served. Only present
 * results count, so absent ones use none of the quota. With limit 2, calls returning present,
 * absent and present reach the cap, and later calls return absent without reaching the delegate.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class LimitingProxyAdSupplier implements StreamAdSupplier {
    private final StreamAdSupplier delegate;
    private int mSuccessfulServes = 0;
    private final int limit;

    public LimitingProxyAdSupplier(StreamAdSupplier delegate, int limit){
        this.delegate = Preconditions.checkNotNull(delegate);
        this.limit = limit;
    }

    @Override
    public Optional<AdInjectable.Injector> get() {
        Optional<AdInjectable.Injector> result = Optional.absent();
        if(mSuccessfulServes<limit){
            result = delegate.get();
            if(result.isPresent()) {
                mSuccessfulServes++;
            }
        }

        return result;
    }

    public static StreamAdSupplier limitSupplier(StreamAdSupplier source, int limit) {
        return new LimitingProxyAdSupplier(source, limit);
    }
}
