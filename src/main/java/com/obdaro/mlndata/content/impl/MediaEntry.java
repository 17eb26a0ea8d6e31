/*
 * Builds a read-only media rendition from its JSON data. It copies the url, captions and mime
 * type, and at construction it works out once whether the rendition is an image, video, audio or
 * unknown. MediaItem takes the class of its first entry as the type of the whole item.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.data.MediaEntryData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.Locale;

/**
 * One rendition (url, mime type, medium and captions) of a media item.
 */
public class MediaEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String url;
    private final String title;
    private final String description;
    private final String credit;
    private final String mimeType;
    private final MediaItem.MediaType mediaClass;

    public MediaEntry(MediaEntryData data) {
        url = data.getUrl();
        title = data.getTitle();
        description = data.getDescription();
        credit = data.getCredit();
        mimeType = data.getType();
        mediaClass = resolveMediaClass(data.getMedium(), data.getType());
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCredit() {
        return credit;
    }

    public String getMimeType() {
        return mimeType;
    }

    public MediaItem.MediaType getMediaClass() {
        return mediaClass;
    }

    /**
     * The medium names the class ("image", "video", "audio"); without one, the mime type's
     * top level type decides.
     */
    private static MediaItem.MediaType resolveMediaClass(String medium, String mimeType) {
        // Example: medium "Video" gives VIDEO, since fromName trims and upper-cases. With a null
        // medium and mime "Image/JPEG", the mime becomes "image/jpeg", the part before the slash
        // is "image", and the result is IMAGE.
        MediaItem.MediaType type = MediaItem.MediaType.fromName(medium);
        if (type == MediaItem.MediaType.UNKNOWN && !Strings.isNullOrEmpty(mimeType)) {
            final String lowerMime = mimeType.toLowerCase(Locale.US);
            final int slash = lowerMime.indexOf('/');
            type = MediaItem.MediaType.fromName(slash < 0 ? lowerMime : lowerMime.substring(0, slash));
            // "application/x-mpegurl" has the top level "application", which fromName rejects, so
            // this check makes it VIDEO. "audio/mpegurl" stays AUDIO, because this step runs only
            // after the top level type fails.
            if (type == MediaItem.MediaType.UNKNOWN && lowerMime.contains("mpegurl")) {
                type = MediaItem.MediaType.VIDEO;
            }
        }
        return type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("url", url)
                .add("mimeType", mimeType)
                .add("mediaClass", mediaClass)
                .toString();
    }
}
