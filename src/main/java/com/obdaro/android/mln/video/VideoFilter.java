/*
 * Picks one playable entry for an article by gathering its media entries and ranking them by MIME
 * type. It narrows the search to the tapped item when the type and position resolve to one, and
 * otherwise pools all audio and video items. Only entries whose media class is audio or video are
 * eligible, and null is returned when none qualify.
 */
package com.obdaro.android.mln.video;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

public class VideoFilter {
    private static String MIME_MPEGURL = "application/x-mpegurl";
    private static int RANK_MPEGURL = 5;

    private static String MIME_3GP = "video/3gpp";
    private static int RANK_3GP = 4;

    private static String MIME_MP4 = "video/mp4";
    private static int RANK_MP4 = 5;

    private static String MIME_WEBM = "video/webm";
    private static int RANK_WEBM_ICECREAM = 5;

    private static int RANK_OTHER_VIDEOMIME = 1;

    private static int RANK_OTHER = 0;

    /** The best entry of the article's tapped item (type and position), else of all its audio and video. */
    public static MediaEntry getMostCompatibleVideoEntry(final Article item, final MediaItem.MediaType itemType, final int position) {
        MediaEntry ret = null;
        if (item == null) {
            ret = null;
        } else {
            List<MediaEntry> entries = new ArrayList<>();
            // Iterables.get returns null when position is past the end, so an out-of-range
            // position falls back to all audio and video items.
            final MediaItem tapped = itemType == null ? null : Iterables.get(item.getMedia(itemType), position, null);
            final Iterable<MediaItem> mis = tapped != null ? ImmutableList.of(tapped) : item.getMedia(MediaItem.MediaType.AUDIO, MediaItem.MediaType.VIDEO);
            if (!Iterables.isEmpty(mis)) {
                for (MediaItem mi : mis) {
                    final List<MediaEntry> mes = mi.getEntries();
                    if (mes != null && !mes.isEmpty()) {
                        entries.addAll(mes);
                    }
                }
            }
            if (entries == null || entries.isEmpty()) {
                ret = null;
            } else {
                // A single entry is returned without ranking if its class is audio or video;
                // otherwise the result is null.
                if (entries.size() == 1) {
                    MediaEntry e = entries.get(0);
                    if (MediaItem.MediaType.VIDEO.equals(e.getMediaClass()) || MediaItem.MediaType.AUDIO.equals(e.getMediaClass())) {
                        ret = e;
                    }
                } else {
                    // candidates and ranking are parallel lists: index i of one matches index i of
                    // the other.
                    List<MediaEntry> candidates = new ArrayList<>();
                    List<Integer> ranking = new ArrayList<>();
                    for (MediaEntry e : entries) {
                        MediaItem.MediaType type = e.getMediaClass();
                        if (type.equals(MediaItem.MediaType.VIDEO) || type.equals(MediaItem.MediaType.AUDIO)) {
                            // An entry with no MIME type still qualifies, at rank 0.
                            int rank = RANK_OTHER;
                            String mimeType = e.getMimeType();
                            if (mimeType != null && mimeType.length() > 0) {
                                if (MIME_MPEGURL.equals(mimeType)) {
                                    rank = RANK_MPEGURL;
                                } else if (MIME_WEBM.equals(mimeType)) {
                                    rank = RANK_WEBM_ICECREAM;
                                } else if (MIME_3GP.equals(mimeType)) {
                                    rank = RANK_3GP;
                                } else if (MIME_MP4.equals(mimeType)) {
                                    rank = RANK_MP4;
                                } else if (mimeType.startsWith("video")) {
                                    rank = RANK_OTHER_VIDEOMIME;
                                }
                            }
                            candidates.add(e);
                            ranking.add(rank);
                        }
                    }
                    if (candidates.isEmpty()) {
                        ret = null;
                    } else {
                        // The strict greater-than keeps the first of equal ranks, so ranks [4, 5,
                        // 5] pick index 1; since every rank is at least 0, starting at -1
                        // guarantees that an entry is picked.
                        int highestIndex = -1;
                        int highestValue = -1;
                        for (int i = 0; i < ranking.size(); i++) {
                            final int value = ranking.get(i);
                            if (value > highestValue) {
                                highestIndex = i;
                                highestValue = value;
                            }
                        }
                        ret = candidates.get(highestIndex);
                    }
                }
            }
        }
        return ret;
    }
}
