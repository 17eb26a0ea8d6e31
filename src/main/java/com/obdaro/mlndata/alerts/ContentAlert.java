/*
 * Alert built from an Article, adding the article's style and type to the base alert fields.
 * fromArticle maps the article's fields into a builder, and newBuilder copies an existing alert so
 * it can be changed.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class ContentAlert extends AppAlert.Impl {

    private final Article.Style style;
    private final Article.Type type;

    /**
     * Private, so instances come only from Builder.build() or fromArticle.
     */
    private ContentAlert(Builder builder) {
        super(builder);
        this.style = builder.style;
        this.type = builder.contentType;
    }

    /**
     * Date strings that tryParseDateTime cannot parse become absent through orNull and
     * fromNullable. The start display is never set from the article, so it stays absent. The
     * thumbnail becomes the background image.
     */
    public static ContentAlert fromArticle(Article article, MlnUri targetUri) {
        return new ContentAlert.Builder(article.getTitle(), targetUri, article.getStyle(), article.getType())
                .endDisplay(StringUtils.tryParseDateTime(article.getEndDisplay())
                                       .orNull())
                .endAlertDisplay(StringUtils.tryParseDateTime(article.getEndAlertDisplay())
                                            .orNull())
                .backgroundImage(article.getThumbnailImage())
                .build();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Article.Style getStyle() {
        return style;
    }

    public Article.Type getType() {
        return type;
    }

    public static class Builder extends AppAlert.Builder<ContentAlert> {

        @NotNull
        private Article.Style style;

        @NotNull
        private Article.Type contentType;


        public Builder(String title,
                       MlnUri targetUri,
                       @NotNull Article.Style style,
                       @NotNull Article.Type type) {
            super(title, targetUri);
            this.style = style;
            this.contentType = type;
        }

        /**
         * Copies the base fields and the style and type, so a rebuilt alert keeps its article
         * kind.
         */
        public Builder(ContentAlert fromAlert) {
            super(fromAlert);
            this.style = fromAlert.style;
            this.contentType = fromAlert.type;
        }


        @Override
        public ContentAlert build() {
            return new ContentAlert(this);
        }
    }
}
