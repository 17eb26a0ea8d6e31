package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.data.MediaEntryData;
import com.obdaro.mlndata.content.data.MediaItemData;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One media element of an article (an image, a video or an audio stream), holding its
 * renditions. The first rendition is the item's main entry and gives the item its type.
 */
public class MediaItem extends ArrayList<MediaEntry> {
    private static final long serialVersionUID = 1L;

    private final MediaType type;

    public MediaItem(MediaItemData data) {
        super(data.size());
        for (MediaEntryData entryData : data) {
            if (entryData != null) {
                add(new MediaEntry(entryData));
            }
        }
        type = isEmpty() ? MediaType.UNKNOWN : get(0).getMediaClass();
    }

    /**
     * @return the main entry, null if the item has none
     */
    public MediaEntry getEntry() {
        return isEmpty() ? null : get(0);
    }

    public List<MediaEntry> getEntries() {
        return this;
    }

    public MediaType getType() {
        return type;
    }

    public enum MediaType {
        IMAGE,
        VIDEO,
        AUDIO,
        UNKNOWN;

        static MediaType fromName(String name) {
            MediaType result = UNKNOWN;
            if (!Strings.isNullOrEmpty(name)) {
                try {
                    result = valueOf(name.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException ignored) {
                    // unknown media class
                }
            }
            return result;
        }
    }
}
