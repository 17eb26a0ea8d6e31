/*
 * Models a "jump" uri, which targets subcategories by their SubcategoryType and can be narrowed to
 * one article guid. parseUri checks the path segments by position and builds an instance, and the
 * filter methods then let callers pick matching categories, subcategories and articles. A category
 * matches when any of its subcategories has the target type, so category and subcategory presence
 * both depend on the type alone.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import rx.Observable;
import rx.functions.Func1;

public class MlnJumpUri implements MlnUri {

    public static final String TAG = MlnJumpUri.class.getSimpleName();
    public static final String ACTION = "jump";
    public static final String JUMP_LABEL_SUBCATEGORY_TYPE = "subcategoryType";
    public static final String TARGET_LABEL_ARTICLE_GUID = "article";


    /**
     * A null type makes every category and subcategory filter reject. A null articleId makes the
     * article filter reject.
     */
    final SubcategoryType type;
    final String articleId;


    public MlnJumpUri(final SubcategoryType type) {
        this(type, null);
    }

    public MlnJumpUri(final SubcategoryType type, final String articleId) {
        this.type = type;
        this.articleId = articleId;
    }

    /**
     * The path segments are read by position: 0 is the action, 1 is "subcategoryType", 2 is the
     * type name, 3 is an optional "article" label and 4 is the guid. Missing segments come back as
     * null. For example, the path "/jump/subcategoryType/abc" gives three elements, so targetLabel
     * and target are null and articleId ends up null. Any segments after index 4 are ignored.
     */
    public static MlnJumpUri parseUri(final String uriString) {

        final URI uri = URI.create(uriString);

        final ImmutableList<String> pathElements = MlnUris.getPathElements(uri);
        final String action = Iterables.get(pathElements, 0, null);
        final String jumpLabel = Iterables.get(pathElements, 1, null);
        final String jumpType = Iterables.get(pathElements, 2, null);
        final String targetLabel = Iterables.get(pathElements, 3, null);
        final String target = Iterables.get(pathElements, 4, null);
        //Mln://local/jump/subcategoryType/type/article/guid


        String parseError = null;

        // The checks run in order and keep only the first failure. A trailing "article" label with
        // no guid is rejected, and since a guid sits at index 4, it can only be present if index 3
        // is.
        if (action == null || !ACTION.equals(action)) {
            parseError = "Action must but " + ACTION;
        } else {
            if (jumpLabel == null || !JUMP_LABEL_SUBCATEGORY_TYPE.equals(jumpLabel)) {
                parseError = "Jump label must be " + JUMP_LABEL_SUBCATEGORY_TYPE;
            } else if (targetLabel != null && !TARGET_LABEL_ARTICLE_GUID.equals(targetLabel)) {
                parseError = "Target label must but " + TARGET_LABEL_ARTICLE_GUID;
            } else if (Strings.isNullOrEmpty(jumpType)) {
                parseError = "Must specify " + JUMP_LABEL_SUBCATEGORY_TYPE;
            } else if (targetLabel != null) {
                if (Strings.isNullOrEmpty(target)) {
                    parseError = "Must specify a target when using " + TARGET_LABEL_ARTICLE_GUID;
                }
            }
        }

        if (parseError != null) {
            throw new IllegalArgumentException(parseError +", uri was " + uriString);
        }

        return new MlnJumpUri(SubcategoryType.getType(jumpType),target);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("SubcategoryType", type.toString())
                .add("articleId",articleId)
                .toString();
    }

    /**
     * True exactly when hasSubcategory is true; a jump uri has no way to name a category apart
     * from its type.
     */
    @Override
    public boolean hasCategory() {
        return type != null;
    }

    @Override
    public boolean hasSubcategory() {
        return type != null;
    }

    @Override
    public boolean hasArticle() {
        return articleId != null;
    }



    /**
     * Runs exists over the subcategories synchronously through toBlocking. exists always emits one
     * boolean, so single succeeds. When there is no type, hasCategory returns false first and the
     * subcategories are never scanned.
     */
    @Override
    public Func1<Category,Boolean> getCategoryFilter() {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(final Category category) {
                return hasCategory() && Observable.from(category.getSubcategories())
                        .exists(getSubcategoryFilter()).toBlocking().single();
            }
        };
    }

    @Override
    public Func1<Subcategory,Boolean> getSubcategoryFilter() {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(final Subcategory subcategory) {
                // A subcategory whose type is null never matches, because equals is called on this
                // uri's non-null type.
                return hasSubcategory() && type.equals(subcategory.getSubcategoryType());
            }
        };
    }

    @Override
    public Func1<Article,Boolean> getArticleFilter() {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(final Article article) {
                return hasArticle() && articleId.equals(article.getGuid());
            }
        };
    }

    /**
     * Compares type and articleId null-safely, so two uris that both have no article are equal
     * when their types match.
     */
    @Override
    public boolean equals(final Object o) {
        boolean equal = false;
        if (o != null && o instanceof MlnJumpUri) {
            final MlnJumpUri that = (MlnJumpUri) o;
            equal = Objects.equal(type, that.type)
                    && Objects.equal(articleId, that.articleId)
            ;
        }

        return equal;
    }
}
