/*
 * Holds the display fields of one stream item, built through a Builder and read through the
 * StreamItem getters. Builder setters turn null or empty strings into absent Optionals, so getters
 * never return an Optional holding "". The instance copies the builder's current Optionals when
 * built, so later builder calls don't change it. Its click, visible and cleanup callbacks do
 * nothing.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.view.View;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.mlndata.content.Article;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

public class StreamItemContainer implements StreamItem {


    /**
     * Not final, but nothing here reassigns it; it is null when the builder's id was never set.
     */
    private String id;
    private final Optional<String> borderMessage;
    private final Optional<String> decorationMessage;
    private final Optional<Integer> decorationIconId;
    private final Optional<String> title;
    private final Optional<String> description;
    private final Optional<String> imageUrl;
    private final Optional<String> callToAction;
    private final Optional<Article.Style> style;
    private final Optional<String> debugText;

    /**
     * Builder setters replace their Optionals rather than mutate them, so this copy is unaffected
     * by any later use of the same builder.
     */
    private StreamItemContainer(Builder builder) {
        this.id = builder.id;
        this.borderMessage = builder.borderMessage;
        this.decorationMessage = builder.decorationMessage;
        this.decorationIconId = builder.decorationIconId;
        this.title = builder.title;
        this.description = builder.description;
        this.imageUrl = builder.imageUrl;
        this.callToAction = builder.callToAction;
        this.style = builder.style;
        this.debugText = builder.debugText;
    }

    public static Builder builder() {
        return new Builder();
    }


    @Override
    public String getId() {
        return id;
    }

    @Override
    public Optional<String> getBorderMessage() {
        return borderMessage;
    }

    @Override
    public Optional<String> getDecorationMessage() {
        return decorationMessage;
    }


    /**
     * All three callbacks are empty, so items made here ignore clicks, visibility and cleanup.
     */
    @Override
    public void onClicked(View view, String catId, String subcatId, int position) {

    }

    @Override
    public void onVisible(View view, String catId, String subcatId, int position) {

    }

    @Override
    public void onViewCleanup(View view) {

    }

    @Override
    public Optional<String> getTitle() {
        return title;
    }

    @Override
    public Optional<String> getDescription() {
        return description;
    }

    @Override
    public Optional<String> getImageUrl() {
        return imageUrl;
    }

    @Override
    public Optional<Integer> getDecorationIconId() {
        return decorationIconId;
    }

    @Override
    public Optional<String> getCallToAction() {
        return callToAction;
    }

    @Override
    public Optional<Article.Style> getStyle() {
        return style;
    }

    @Override
    public Optional<String> getDebugText() {
        return debugText;
    }

    /**
     * Every field starts absent, and each setter returns this for chaining; build may be called
     * more than once, each call giving a new instance.
     */
    public static final class Builder {
        private String id;
        private Optional<String> borderMessage = Optional.absent();
        private Optional<String> decorationMessage = Optional.absent();
        private Optional<Integer> decorationIconId = Optional.absent();
        private Optional<String> title = Optional.absent();
        private Optional<String> description = Optional.absent();
        private Optional<String> imageUrl = Optional.absent();
        private Optional<String> callToAction = Optional.absent();
        private Optional<Article.Style> style = Optional.absent();
        /**
         * Public, unlike its siblings, so direct assignment skips the empty-to-absent step of
         * debugText(String).
         */
        public Optional<String> debugText = Optional.absent();

        private Builder() {
        }

        public Builder id(String val) {
            id = val;
            return this;
        }

        public Builder borderMessage(String val) {
            borderMessage = sanitizeAndOptionalString(val);
            return this;
        }

        public Builder decorationMessage(String val) {
            decorationMessage = sanitizeAndOptionalString(val);
            return this;
        }

        /**
         * Null gives absent, while 0 stays present.
         */
        public Builder decorationIconId(Integer val) {
            decorationIconId = Optional.fromNullable(val);
            return this;
        }

        public Builder title(String val) {
            title = sanitizeAndOptionalString(val);
            return this;
        }

        public Builder description(String val) {
            description = sanitizeAndOptionalString(val);
            return this;
        }

        public Builder imageUrl(String val) {
            imageUrl = sanitizeAndOptionalString(val);
            return this;
        }

        public Builder callToAction(String val) {
            callToAction = sanitizeAndOptionalString(val);
            return this;
        }

        /**
         * Unlike the other setters, a null style throws, because Optional.of rejects null.
         */
        public Builder setStyle(Article.Style val) {
            style = Optional.of(val);
            return this;
        }

        public Builder debugText(String val) {
            debugText = sanitizeAndOptionalString(val);
            return this;
        }

        /**
         * Null and "" both give absent; whitespace such as " " is not trimmed and stays present.
         */
        private Optional<String> sanitizeAndOptionalString(String arg) {
            return Optional.fromNullable(Strings.emptyToNull(arg));
        }


        /**
         * No field is checked, so id may be null.
         */
        public StreamItemContainer build() {
            return new StreamItemContainer(this);
        }


    }
}
