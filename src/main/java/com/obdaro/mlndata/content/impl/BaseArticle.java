/*
 * An immutable Article is created in one of two ways. The public constructor takes a parsed
 * RawArticleContainer: it rejects a missing GUID, parses the style and type, wraps each media
 * entry, and derives the thumbnail URL and tag-free text. The Builder path instead stores every
 * field exactly as given, with no checks or derived values. builder(Article) fills a Builder from
 * any Article's getters, so a caller can change a few fields and build a modified copy. The media
 * queries and the primary-type choice all filter the stored media list by type, while equality and
 * hashing depend on the GUID alone.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.data.ArticleData;
import com.obdaro.mlndata.content.data.MediaItemData;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.utility.Articles;
import com.obdaro.mlndata.content.utility.MediaItems;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BaseArticle implements Article {

    /**
     * The non-greedy match removes each run from a '<' up to the nearest following '>'; for
     * example "<p>Hi</p>" becomes "Hi". Because '.' does not match line terminators by default, a
     * tag that spans a line break is not removed.
     */
    private final static String HTML_STRIP_REGEX = "\\<.*?>";
    /**
     * Returned by getPriority when no priority was set.
     */
    private static final int DEFAULT_PRIORITY = 0;
    /**
     * Returned by getPubEpoch when no epoch was set.
     */
    private static final long DEFAULT_EPOCH = 0;

    /**
     * Supplied by the caller rather than read from the article data, and it may be null when the
     * article comes from the Builder.
     */
    private final Integer order;
    private final String guid;
    private final String title;
    private final String pubDate;
    private final String link;
    private final String content;
    private final String author;
    private final Long pubEpoc;
    private final Integer priority;
    private final Style style;
    private final Type type;
    private final String endDisplay;
    private final String endAlertDisplay;
    private final String version;
    private final String sourcePath;
    private final String sourceVersion;
    /**
     * Immutable when built from a container; through the Builder it is whichever list was passed
     * in, possibly null.
     */
    private final List<MediaItem> mediaItems;
    private final String rawJson;
    private final String thumbnailUrl;
    /**
     * This field and thumbnailUrl are computed only in the container constructor, and the Builder
     * stores whatever values it is given.
     */
    private final String contentWithoutHTML;

    /**
     * Constructs a new Article from a raw article container
     *
     * @param container Container holding the parsed article data and its raw JSON
     */
    public BaseArticle(int order,
                       String sourcePath,
                       String sourceVersion,
                       RawArticleContainer container) {
        ArticleData data = container.getData();

        // A GUID is required because equals and hashCode rely on it; a null or empty GUID is
        // reported along with the title, link and date to help find the bad record.
        if(Strings.isNullOrEmpty(data.getGuid())){
            throw new IllegalArgumentException(String.format(
                    "Article data found without a GUID. Title=%s, Link=%s, Pub Date=%s",
                    data.getTitle(), data.getLink(), data.getPubDate()));
        }
        this.order = order;
        guid = data.getGuid();
        title = data.getTitle();
        pubDate = data.getPubDate();
        link = data.getLink();
        content = data.getContent();
        author = data.getAuthor();
        pubEpoc = data.getPubEpoc();
        priority = data.getPriority();
        // The raw style and type strings are converted here, so the getters return the parsed
        // values.
        style = Style.parse(data.getStyle());
        type = Type.parse(data.getType());
        endDisplay = data.getEndDisplay();
        endAlertDisplay = data.getEndAlertDisplay();
        version = data.getVersion();
        this.sourcePath = sourcePath;
        this.sourceVersion = sourceVersion;

        // Media keep their source order, with each data entry wrapped in a MediaItem.
        ImmutableList.Builder<MediaItem> builder = ImmutableList.builder();
        for(MediaItemData dataMediaItem : data.getMedia()){
            builder.add(new MediaItem(dataMediaItem));
        }
        mediaItems = builder.build();

        // The two derived fields must be computed last: createThumbnailUrl reads mediaItems and
        // createContentWithoutHtml reads content, and both of those would still be null if this
        // ran earlier.
        rawJson = container.getRawJson();
        thumbnailUrl = createThumbnailUrl();
        contentWithoutHTML = createContentWithoutHtml();
    }

    /**
     * Fields are taken as they are, with no GUID check. Callers must set a non-empty guid, because
     * hashCode and equals dereference it.
     */
    private BaseArticle(Builder builder) {
        order = builder.order;
        sourceVersion = builder.sourceVersion;
        sourcePath = builder.sourcePath;
        guid = builder.guid;
        title = builder.title;
        pubDate = builder.pubDate;
        link = builder.link;
        content = builder.content;
        author = builder.author;
        pubEpoc = builder.pubEpoc;
        mediaItems = builder.mediaItems;
        priority = builder.priority;
        style = builder.style;
        type = builder.type;
        endDisplay = builder.endDisplay;
        endAlertDisplay = builder.endAlertDisplay;
        version = builder.version;
        rawJson = builder.rawJson;
        thumbnailUrl = builder.thumbnailUrl;
        contentWithoutHTML = builder.contentWithoutHTML;
    }

    public static Builder builder(){
        return new Builder();
    }
    /**
     * Values come through the getters, so their defaults are applied: a copy of an article with
     * null priority or epoch gets 0, and null media becomes an empty list.
     */
    public static Builder builder(Article copy){
        Builder builder = new Builder();
        builder.order = copy.getOrder();
        builder.sourceVersion = copy.getSourceVersion();
        builder.sourcePath = copy.getSourcePath();
        builder.guid = copy.getGuid();
        builder.title = copy.getTitle();
        builder.pubDate = copy.getPubDate();
        builder.link = copy.getLink();
        builder.content = copy.getContent();
        builder.author = copy.getAuthor();
        builder.pubEpoc = copy.getPubEpoch();
        builder.mediaItems = copy.getMedia();
        builder.priority = copy.getPriority();
        builder.style = copy.getStyle();
        builder.type = copy.getType();
        builder.endDisplay = copy.getEndDisplay();
        builder.endAlertDisplay = copy.getEndAlertDisplay();
        builder.version = copy.getVersion();
        builder.rawJson = copy.getRawJson();
        builder.thumbnailUrl = copy.getThumbnailImage();
        builder.contentWithoutHTML = copy.getContentWithoutHTML();
        return builder;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getPubDate() {
        return pubDate;
    }

    @Override
    public String getLink() {
        return link;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public List<MediaItem> getMedia() {
        // A null list becomes an empty list, so callers never receive null.
        return mediaItems == null ? ImmutableList.<MediaItem>of() : ImmutableList.copyOf(mediaItems);
    }

    @Override
    public Long getPubEpoch() {
        // A null epoch is reported as 0L.
        return MoreObjects.firstNonNull(pubEpoc, DEFAULT_EPOCH);
    }

    @Override
    public String getThumbnailImage() {
        return thumbnailUrl;
    }

    @Override
    public String getContentWithoutHTML() {
        return contentWithoutHTML;
    }

    @Override
    public Integer getPriority() {
        return MoreObjects.firstNonNull(priority, DEFAULT_PRIORITY);
    }

    @Override
    public Integer getOrder() {
        return order;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getEndDisplay() {
        return endDisplay;
    }

    @Override
    public String getEndAlertDisplay() {
        return endAlertDisplay;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @NotNull
    @Override
    public Iterable<MediaItem> getMedia(MediaItem.MediaType... types) {
        // The predicate starts as always-false and is OR-ed with one type test per argument. For
        // example, (VIDEO, AUDIO) becomes or(audio, or(video, false)), and calling with no types
        // returns nothing. The result is a lazy filtered view over the stored list.
        Iterable<MediaItem> result = ImmutableList.of();
        if(mediaItems!=null) {
            Predicate<MediaItem> predicate = Predicates.alwaysFalse();
            for (MediaItem.MediaType type : types) {
                predicate = Predicates.or(new MediaItems.MediaItemOfTypePredicate(type), predicate);
            }
            result = Iterables.filter(mediaItems, predicate);
        }
        return result;
    }

    /**
     * Video takes precedence over audio. IMAGE is returned even when the article has no media at
     * all.
     */
    @Override
    public MediaItem.MediaType getPrimaryMediaType() {
        MediaItem.MediaType type;
        if(hasVideoMedia()){
            type = MediaItem.MediaType.VIDEO;
        }else if(hasAudioMedia()){
            type = MediaItem.MediaType.AUDIO;
        }else{
            type = MediaItem.MediaType.IMAGE;
        }
        return type;
    }

    @Override
    public boolean hasAudioMedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.AUDIO));
    }

    @Override
    public boolean hasImage() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.IMAGE));
    }

    @Override
    public boolean hasMultimedia() {
        // True when at least one item is either video or audio.
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.VIDEO, MediaItem.MediaType.AUDIO));
    }

    @Override
    public boolean hasMultipleImages() {
        // Requires at least two items of image type.
        return Iterables.size(getMedia(MediaItem.MediaType.IMAGE))>=2;
    }

    @Override
    public boolean hasVideoMedia() {
        return !Iterables.isEmpty(getMedia(MediaItem.MediaType.VIDEO));
    }

    @Override
    public String getRawJson() {
        return rawJson;
    }

    @Override
    public String getSourceVersion() {
        return sourceVersion;
    }

    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * Sharing reuses the article's own link, and getShareTitle likewise reuses the title.
     */
    @Override
    public String getShareLink() {
        return getLink();
    }

    @Override
    public String getShareTitle() {
        return getTitle();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Guid", getGuid())
                .add("Title", getTitle())
                .toString();
    }

    /**
     * Hashes the GUID only, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return getGuid().hashCode();
    }

    /**
     * Any Article implementation with the same GUID counts as equal, so two articles differing in
     * every other field are still equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj!=null && obj instanceof Article
                && getGuid().equals(((Article) obj).getGuid());
    }

    /**
     * Takes the URL of the first image's entry. Returns null when there is no image or that image
     * has no entry, and later images are not checked.
     */
    private String createThumbnailUrl(){
        String result = null;
        MediaItem image = Iterables.getFirst(getMedia(MediaItem.MediaType.IMAGE), null);
        if(image!=null) {
            MediaEntry entry = image.getEntry();
            if (entry!=null) {
                result = entry.getUrl();
            }
        }
        return result;
    }

    /**
     * Null or empty content gives "". Otherwise tags are stripped and the result trimmed, so "
     * <b>Hi</b> there " becomes "Hi there". Only the ends are trimmed, so inner whitespace left by
     * removed tags remains.
     */
    private String createContentWithoutHtml(){
        String htmlFreeContent = "";
        if(!Strings.isNullOrEmpty(content)) {
            String stripHtml = content.replaceAll(HTML_STRIP_REGEX, "");
            htmlFreeContent = stripHtml.trim();
        }
        return htmlFreeContent;
    }

    /**
     * Ordering rules are kept in Articles.compare so every Article is sorted the same way.
     */
    @Override
    public int compareTo(@NotNull Article that) {
        return Articles.compare(this, that);
    }

    /**
     * Every field starts null, and a field that is never set stays null in the built article. The
     * getters then turn a null priority or epoch into 0 and null media into an empty list.
     */
    public static final class Builder {
        private Integer order;
        private String guid;
        private String title;
        private String pubDate;
        private String link;
        private String content;
        private String author;
        private Long pubEpoc;
        private Style style;
        private Type type;
        private String endDisplay;
        private String endAlertDisplay;
        private String version;
        private String sourcePath;
        private String sourceVersion;
        private List<MediaItem> mediaItems;
        private String rawJson;
        private String thumbnailUrl;
        private String contentWithoutHTML;
        private Integer priority;

        private Builder() {
        }

        public Builder sourceVersion(String val) {
            sourceVersion = val;
            return this;
        }

        public Builder sourcePath(String val) {
            sourcePath = val;
            return this;
        }

        public Builder guid(String val) {
            guid = val;
            return this;
        }

        public Builder title(String val) {
            title = val;
            return this;
        }

        public Builder pubDate(String val) {
            pubDate = val;
            return this;
        }

        public Builder link(String val) {
            link = val;
            return this;
        }

        public Builder content(String val) {
            content = val;
            return this;
        }

        public Builder author(String val) {
            author = val;
            return this;
        }

        public Builder pubEpoc(Long val) {
            pubEpoc = val;
            return this;
        }

        public Builder mediaItems(List<MediaItem> val) {
            mediaItems = val;
            return this;
        }

        public Builder priority(Integer val) {
            priority = val;
            return this;
        }

        public Builder order(Integer val) {
            order = val;
            return this;
        }

        public Builder style(Style val) {
            style = val;
            return this;
        }

        public Builder type(Type val) {
            type = val;
            return this;
        }

        public Builder endDisplay(String val) {
            endDisplay = val;
            return this;
        }

        public Builder endAlertDisplay(String val) {
            endAlertDisplay = val;
            return this;
        }

        public Builder version(String val) {
            version = val;
            return this;
        }

        public Builder rawJson(String val) {
            rawJson = val;
            return this;
        }

        public Builder thumbnailUrl(String val) {
            thumbnailUrl = val;
            return this;
        }

        public Builder contentWithoutHTML(String val) {
            contentWithoutHTML = val;
            return this;
        }

        /**
         * No validation or derivation is done here, so thumbnailUrl and contentWithoutHTML are not
         * recomputed from the media or content; set them explicitly when changing those fields.
         */
        public BaseArticle build() {
            return new BaseArticle(this);
        }
    }
}
