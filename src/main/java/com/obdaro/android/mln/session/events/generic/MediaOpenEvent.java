/*
 * Describes one opened photo, video or audio item as a generic recordable event that is also sent
 * to Quantcast. The constructor picks the action from the media type and gives the parent a label
 * that is never null. The raw names are kept for the navigation description, where each missing
 * part is replaced by the unknown marker on its own.
 */
package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.EventConstants;
import com.obdaro.android.mln.session.events.MLNEventUtils;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastEvent;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.MoreObjects;

import static com.google.common.base.MoreObjects.firstNonNull;

/**
 * A photo, video or audio item was opened from a category.
 */
public class MediaOpenEvent extends GenericRecordableEvent implements QuantcastEvent {
    private final String categoryName;
    private final String subcategoryName;
    private final String contentName;
    private final MediaItem.MediaType mediaType;

    public MediaOpenEvent(long timestamp, String categoryName, String subcategoryName,
                          String contentName, MediaItem.MediaType mediaType) {
        // firstNonNull is needed because the parent receives the label directly: a null
        // contentName becomes EventConstants.UNKNOWN.
        super(timestamp, EventConstants.EVENT_CATEGORY_CONTENT, actionFor(mediaType),
                firstNonNull(contentName, EventConstants.UNKNOWN));
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;
        this.contentName = contentName;
        this.mediaType = mediaType;
    }

    /**
     * Maps VIDEO to the video-played action and AUDIO to audio-played. Anything else, including a
     * null type, falls through both == checks without an exception and becomes image-viewed.
     */
    private static String actionFor(MediaItem.MediaType mediaType) {
        if (mediaType == MediaItem.MediaType.VIDEO) {
            return EventConstants.EVENT_ACTION_VIDEO_PLAYED;
        } else if (mediaType == MediaItem.MediaType.AUDIO) {
            return EventConstants.EVENT_ACTION_AUDIO_PLAYED;
        }
        return EventConstants.EVENT_ACTION_IMAGE_VIEWED;
    }

    @Override
    public String getNaviagtionContextString() {
        // Each part falls back to UNKNOWN separately, so a null subcategory still gives a
        // three-part description with the real category and content names.
        return MLNEventUtils.buildDescription(firstNonNull(categoryName, EventConstants.UNKNOWN),
                firstNonNull(subcategoryName, EventConstants.UNKNOWN),
                firstNonNull(contentName, EventConstants.UNKNOWN));
    }

    @Override
    public String toString() {
        // Logs the built description rather than the raw fields, so toString shows the same
        // substitutions the recorders receive.
        return MoreObjects.toStringHelper(this)
                .add("type", mediaType)
                .add("content", getNaviagtionContextString())
                .add("timestamp", mTimestamp)
                .toString();
    }
}
