/*
 * Wraps another MlnUri and forwards its category and subcategory checks unchanged. A non-empty
 * article id set through the Builder replaces the wrapped article filter with a match on the
 * article guid. Instances come only from from(uri), then withArticle(id), then build(). Equality
 * and hashing cover both the wrapped uri and the article id.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import rx.functions.Func1;

/**
 * An MlnUri that points where another one does, narrowed to one article.
 */
public class MlnWrappedUri implements MlnUri {
    public static final String TAG = MlnWrappedUri.class.getSimpleName();

    private final MlnUri wrapped;
    private final String articleId;

    private MlnWrappedUri(Builder builder) {
        wrapped = builder.wrapped;
        articleId = builder.articleId;
    }

    public static Builder from(MlnUri uri) {
        return new Builder(uri);
    }

    @Override
    public boolean hasCategory() {
        return wrapped.hasCategory();
    }

    @Override
    public boolean hasSubcategory() {
        return wrapped.hasSubcategory();
    }

    @Override
    public boolean hasArticle() {
        // True when this uri names an article or when the wrapped one already does.
        return !Strings.isNullOrEmpty(articleId) || wrapped.hasArticle();
    }

    @Override
    public Func1<Category, Boolean> getCategoryFilter() {
        return wrapped.getCategoryFilter();
    }

    @Override
    public Func1<Subcategory, Boolean> getSubcategoryFilter() {
        return wrapped.getSubcategoryFilter();
    }

    @Override
    public Func1<Article, Boolean> getArticleFilter() {
        final Func1<Article, Boolean> result;
        // Null and empty ids both mean no narrowing, so the wrapped article filter is used as is;
        // for example, withArticle("") behaves like no call at all.
        if (Strings.isNullOrEmpty(articleId)) {
            result = wrapped.getArticleFilter();
        } else {
            result = new Func1<Article, Boolean>() {
                @Override
                public Boolean call(Article article) {
                    // The call is written as articleId.equals(guid), so an article with a null
                    // guid gives false instead of throwing.
                    return articleId.equals(article.getGuid());
                }
            };
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof MlnWrappedUri) {
            final MlnWrappedUri that = (MlnWrappedUri) o;
            equal = Objects.equal(wrapped, that.wrapped) && Objects.equal(articleId, that.articleId);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(wrapped, articleId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("wrapped", wrapped)
                .add("articleId", articleId)
                .toString();
    }

    public static class Builder {
        private final MlnUri wrapped;
        private String articleId;

        private Builder(MlnUri wrapped) {
            // The wrapped uri is checked once here, so every built instance can delegate to it
            // without null checks.
            this.wrapped = Preconditions.checkNotNull(wrapped);
        }

        /**
         * Optional; leaving it unset or empty keeps the wrapped uri's own article filter.
         */
        public Builder withArticle(String articleId) {
            this.articleId = articleId;
            return this;
        }

        public MlnUri build() {
            return new MlnWrappedUri(this);
        }
    }
}
