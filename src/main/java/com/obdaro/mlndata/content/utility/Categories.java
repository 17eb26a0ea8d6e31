/*
 * Static helpers for walking and filtering categories in Guava and RxJava pipelines. Two functions
 * expand a category into its subcategories, one as an Iterable and one as an Observable. Two
 * factories build filters by id or by type.
 */
package com.obdaro.mlndata.content.utility;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;

import rx.Observable;
import rx.functions.Func1;

public enum Categories {
    ;

    public static final Function<Category, Iterable<Subcategory>> TO_SUBCATS =
            new Function<Category, Iterable<Subcategory>>() {
                @Override
                public Iterable<Subcategory> apply(Category category) {
                    return category.getSubcategories();
                }
            };

    public static final Func1<Category, Observable<Subcategory>> TO_SUBCATEGORIES =
            new Func1<Category, Observable<Subcategory>>() {
                @Override
                public Observable<Subcategory> call(Category category) {
                    // Observable.from emits each subcategory in list order and then completes, so
                    // flatMap with this turns a stream of categories into a stream of all their
                    // subcategories.
                    return Observable.from(category.getSubcategories());
                }
            };

    public static Func1<Category, Boolean> getIdFilter(final String id) {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                // A null id matches no category, rather than matching categories whose id is null.
                return id != null && id.equals(category.getId());
            }
        };
    }

    public static Func1<Category, Boolean> getTypeFilter(@Category.CategoryType final int type) {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(Category category) {
                return category.getType() == type;
            }
        };
    }
}
