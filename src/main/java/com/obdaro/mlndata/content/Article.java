/*
 * Declares the read-only contract for a feed article: identity, text, media queries, timing,
 * ordering, display style and source metadata. It is serializable, shareable and comparable, so
 * lists of articles can be sorted and kept. Two nested enums turn raw strings into a style and a
 * type, falling back to a default instead of failing on bad input.
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public interface Article extends Serializable, Shareable, Comparable<Article> {

    @NotNull
    Iterable<MediaItem> getMedia(MediaItem.MediaType... type);

    List<MediaItem> getMedia();

    String getGuid();

    String getAuthor();

    String getTitle();

    String getContent();

    String getLink();

    String getPubDate();

    Long getPubEpoch();

    MediaItem.MediaType getPrimaryMediaType();

    boolean hasMultimedia();

    boolean hasImage();

    boolean hasVideoMedia();

    boolean hasAudioMedia();

    boolean hasMultipleImages();

    Integer getOrder();

    Integer getPriority();

    String getEndDisplay();

    String getEndAlertDisplay();

    enum Style {
        NORMAL,
        IMPORTANT,
        WARNING;

        /**
         * Matching ignores case, so "warning" gives WARNING; null, empty or unknown values such as
         * "alert" all give NORMAL because the IllegalArgumentException from valueOf is caught.
         */
        public static Style parse(String val) {
            Style style = NORMAL;
            if (!Strings.isNullOrEmpty(val)) {
                try {
                    style = Style.valueOf(val.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    style = NORMAL;
                }
            }
            return style;
        }
    }

    Style getStyle();

    String getVersion();

    String getContentWithoutHTML();

    String getThumbnailImage();

    Type getType();

    String getSourcePath();

    String getSourceVersion();

    String getRawJson();

    /**
     * Type of article, this will indicate if it is a weather announcement or a news announcement
     */
    enum Type {
        WEATHER,
        NEWS;

        /**
         * Only the exact lowercase string "wx" maps to WEATHER; "WX", null, empty and any other
         * value give NEWS.
         */
        public static Type parse(String val) {
            if (Strings.isNullOrEmpty(val)) {
                return NEWS;
            }

            if ("wx".equals(val)) {
                return WEATHER;
            }

            return NEWS;
        }
    }
}
