/*
 * Models a "nav" uri, which addresses content by ids along the path from category to subcategory
 * to article, each of them optional. parseUri reads the segments after the action by position. The
 * has-methods and filters treat a null or empty id as absent, which makes the filter for that
 * level match nothing. Instances compare equal on all three ids.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import rx.functions.Func1;

public class MlnNavUri implements MlnUri {
    public static final String TAG = MlnNavUri.class.getSimpleName();
    public static final String ACTION = "nav";

    private static final int NO_INDEX = -1;

    private final String categoryId;
    private final String subcategoryId;
    private final String articleId;

    /**
     * With every id absent, each filter rejects everything.
     */
    public MlnNavUri() {
        this(null, null, null);
    }

    public MlnNavUri(String categoryId) {
        this(categoryId, null, null);
    }

    public MlnNavUri(String categoryId, String subcategoryId) {
        this(categoryId, subcategoryId, null);
    }

    public MlnNavUri(String categoryId, String subcategoryId, String articleId) {
        this.categoryId = categoryId;
        this.subcategoryId = subcategoryId;
        this.articleId = articleId;
    }

    /**
     * Only the action is checked here, not the scheme. A wrong action makes Preconditions throw an
     * IllegalArgumentException with no message. For example, the path "/nav/c1/s2" gives [nav, c1,
     * s2], so the article is null. The path "/nav//s2" gives an empty category, which hasCategory
     * treats as absent. split drops trailing empty strings, so "/nav/c1/" gives just [nav, c1].
     */
    public static MlnNavUri parseUri(final String uriString) {
        final URI uri = URI.create(uriString);
        final ImmutableList<String> path = MlnUris.getPathElements(uri);
        final String action = Iterables.get(path, 0, null);
        Preconditions.checkArgument(action != null && ACTION.equals(action));
        final String category = Iterables.get(path, 1, null);
        final String subcategory = Iterables.get(path, 2, null);
        final String article = Iterables.get(path, 3, null);

        return new MlnNavUri(category, subcategory, article);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("categoryId", categoryId)
                .add("subcategoryId", subcategoryId)
                .add("articleId", articleId)
                .toString();
    }

    /**
     * An empty string counts as absent, unlike MlnJumpUri, which checks only for null.
     */
    @Override
    public boolean hasCategory() {
        return !Strings.isNullOrEmpty(this.categoryId);
    }

    @Override
    public boolean hasSubcategory() {
        return !Strings.isNullOrEmpty(this.subcategoryId);
    }

    @Override
    public boolean hasArticle() {
        return !Strings.isNullOrEmpty(this.articleId);
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return new Func1<Category, Boolean>() {
            @Override
            public Boolean call(final Category category) {
                // The hasCategory guard runs first, so a null id never reaches equals. The match
                // against category.getId() is exact and case-sensitive.
                return hasCategory() && categoryId.equals(category.getId());
            }
        };
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return new Func1<Subcategory, Boolean>() {
            @Override
            public Boolean call(final Subcategory subcategory) {
                // Same pattern as the category filter: a guarded, exact match on
                // subcategory.getId().
                return hasSubcategory() && subcategoryId.equals(subcategory.getId());
            }
        };
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        return new Func1<Article, Boolean>() {
            @Override
            public Boolean call(final Article article) {
                // Articles are matched on their guid, not on an id.
                return hasArticle() && articleId.equals(article.getGuid());
            }
        };
    }

    /**
     * Null and empty ids count as different here, even though the has-methods treat them alike.
     */
    @Override
    public boolean equals(final Object o) {
        boolean equals = false;
        if (o != null && o instanceof MlnNavUri) {
            final MlnNavUri that = (MlnNavUri) o;
            equals = Objects.equal(categoryId, that.categoryId)
                    && Objects.equal(subcategoryId, that.subcategoryId)
                    && Objects.equal(articleId, that.articleId);
        }

        return equals;
    }
}
