/*
 * Static helpers for subcategories: RxJava filters by id or by any of several types, and a builder
 * for a subcategory's navigation uri.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import rx.functions.Func1;

public enum Subcategories {
    ;

    public static Func1<Subcategory, Boolean> getIdFilter(final String id) {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return id != null && id.equals(subcategory.getId());
            }
        };
    }

    /**
     * @return a filter that keeps the subcategories of any of the given types
     */
    public static Func1<Subcategory, Boolean> getTypeFilter(final SubcategoryType... types) {
        // The types are copied into a set once, when the filter is made, so each call is a set
        // lookup. No arguments gives a filter that keeps nothing, and a null element makes
        // ImmutableSet.copyOf throw.
        final Set<SubcategoryType> typeSet = ImmutableSet.copyOf(types);
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(Subcategory subcategory) {
                return typeSet.contains(subcategory.getSubcategoryType());
            }
        };
    }

    /**
     * @return the navigation uri (mln://local/nav/{category}/{subcategory}) of the subcategory
     */
    public static MlnUri getUri(Subcategory subcategory) {
        // A subcategory without a parent gets a null category id in its uri.
        final String categoryId = subcategory.getParent() == null ? null : subcategory.getParent().getId();
        return new MlnNavUri(categoryId, subcategory.getId());
    }
}
