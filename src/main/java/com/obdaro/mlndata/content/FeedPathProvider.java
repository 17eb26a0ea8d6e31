/*
 * Supplies a set of feed paths via Guava's Supplier, plus a hash string for that set.
 */
package com.obdaro.mlndata.content;

import com.google.common.base.Supplier;

import java.util.Set;

public interface FeedPathProvider extends Supplier<Set<String>> {
    @Override
    Set<String> get();

    String getHashCodeForSet();
}
