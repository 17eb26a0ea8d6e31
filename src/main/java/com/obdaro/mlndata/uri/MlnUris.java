/*
 * The entry point for mln uris. parseUri checks the scheme, then dispatches on the first path
 * segment to MlnNavUri or MlnJumpUri, and tryParseUri wraps that call in an Optional.
 * getSubcategory and resolveUri apply a parsed uri's category and subcategory filters to find the
 * first matching subcategory: the first works over an observable stream, the second over an
 * iterable.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import rx.Observable;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * helpers.
 */
public enum MlnUris {
    ;
    public static final String URI_SCHEME = "mln";


    public static MlnUri parseUri(final String uriString) {
        final URI uri = URI.create(uriString);
        final String action = Iterables.get(getPathElements(uri), 0, null);

        final MlnUri result;
        if (!URI_SCHEME.equals(uri.getScheme())) {
            throw new IllegalArgumentException("Uri must use mln:// scheme " + uriString);
        } else if (action == null) {
            throw new IllegalArgumentException("Uri must specify an action (mln://local/ACTION) " + uriString);
        } else if (MlnNavUri.ACTION.equals(action)) {
            result = MlnNavUri.parseUri(uriString);
        } else if (MlnJumpUri.ACTION.equals(action)) {
            result = MlnJumpUri.parseUri(uriString);
        } else {
            throw new IllegalArgumentException(String.format("%s is not a valid action (uri is %s)", action, uriString));
        }


        return result;
    }

    /**
     * Catching Throwable means any failure, from URI.create or from either sub-parser, yields an
     * absent result.
     */
    public static Optional<MlnUri> tryParseUri(final String uriString){

        Optional<MlnUri> result = Optional.absent();

        try {
            result = Optional.of(MlnUris.parseUri(uriString));
        }catch (Throwable ignored){
            // unparseable uris yield an absent result
        }

        return result;
    }

    /**
     * substring(1) drops the leading slash, so the path "/nav/a" gives [nav, a]. split discards
     * trailing empty segments.
     */
    public static ImmutableList<String> getPathElements(final URI uri) {
        return ImmutableList.copyOf(uri.getPath().substring(1).split("/"));
    }

    /**
     * take(1) stops after the first matching subcategory and unsubscribes upstream. If nothing
     * matches, the stream completes empty.
     */
    public static Observable.Transformer<Category,Subcategory> getSubcategory(final MlnUri uri){
        return new Observable.Transformer<Category, Subcategory>() {
            @Override
            public Observable<Subcategory> call(Observable<Category> categoryObservable) {
                return categoryObservable
                        .filter(uri.getCategoryFilter())
                        .flatMap(Categories.TO_SUBCATEGORIES)
                        .filter(uri.getSubcategoryFilter())
                        .take(1);
            }
        };
    }

    /**
     * The evaluation is lazy, so it stops at the first match; first() returns absent when no
     * subcategory passes both filters.
     */
    public static Optional<Subcategory> resolveUri(final MlnUri uri, final Iterable<Category> categories){
        return FluentIterable.from(categories)
                .filter(RxDataUtils.filterAsPredicate(uri.getCategoryFilter()))
                .transformAndConcat(Categories.TO_SUBCATS)
                .filter(RxDataUtils.filterAsPredicate(uri.getSubcategoryFilter())).first();

    }
}
