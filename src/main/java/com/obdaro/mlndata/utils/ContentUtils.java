package com.obdaro.mlndata.utils;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

public enum ContentUtils {
    ;

    /**
     * @return a function that yields the subcategory with the given id when applied to the
     * category with the given id, and nothing for any other category
     */
    public static Function<Category, Iterable<Subcategory>> getSubcategoryItr(final String categoryId,
                                                                              final String subcategoryId) {
        return new Function<Category, Iterable<Subcategory>>() {
            @Override
            public Iterable<Subcategory> apply(Category category) {
                Iterable<Subcategory> result = ImmutableList.of();
                if (categoryId != null && categoryId.equals(category.getId())) {
                    result = FluentIterable.from(category.getSubcategories())
                            .filter(RxDataUtils.filterAsPredicate(Subcategories.getIdFilter(subcategoryId)));
                }
                return result;
            }
        };
    }
}
