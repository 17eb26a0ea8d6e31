/*
 * Asks a fixed list of ad suppliers in order and returns the first injector any of them yields, or
 * absent if none does.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class OrderedMultiAdSupplier implements StreamAdSupplier {

    private List<StreamAdSupplier> adSuppliers;

    public OrderedMultiAdSupplier(List<StreamAdSupplier> adSuppliers) {
        // Copied once, so later changes to the caller's list don't change the lookup order.
        this.adSuppliers = ImmutableList.copyOf(adSuppliers);
    }

    private Optional<AdInjectable.Injector> getAdFromProviders() {
        Optional<AdInjectable.Injector> result = Optional.absent();
        // An empty list returns the initial absent value.
        for (StreamAdSupplier supplier : adSuppliers) {
            result = supplier.get();
            if (result.isPresent()) {
                break;
            }
        }
        return result;
    }

    @Override
    public Optional<AdInjectable.Injector> get() {
        return getAdFromProviders();
    }
}
