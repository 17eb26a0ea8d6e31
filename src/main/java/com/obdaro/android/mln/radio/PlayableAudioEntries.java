/*
 * Turns an article's media items into playable audio entries, and resolves stream URLs that point
 * at playlists into the stream URLs they list. parseFromMediaItems works synchronously on the item
 * list. getPlayableUrl hands a PlaylistResolverCallable to the application's shared executor and
 * returns its future. The callable picks a resolver by URL suffix: PLS playlists are read for
 * their File lines, M3U playlists are read line by line with nested M3U entries resolved
 * recursively, and other URLs pass through unchanged.
 */
package com.obdaro.android.mln.radio;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class PlayableAudioEntries {
    /**
     * Audio URLs are buffered until an image URL is known or the last item is reached; then each
     * buffered URL becomes one entry carrying the latest image. Example: [AUDIO a, AUDIO b, IMAGE
     * i, AUDIO c] with title "T" gives a as "T" and b as "T_1" when i is read, then c as "T_2",
     * all with image i. With no image anywhere, everything is emitted at the last item with a null
     * image.
     */
    @NonNull
    public static List<PlayableAudioEntry> parseFromMediaItems(
            @NonNull final Subcategory subcategory, @NonNull final String title, @Nullable final String author,
            @NonNull final List<MediaItem> mediaItems) {
        Preconditions.checkNotNull(title, "Parsing media items from an article with a null title, " +
                "why is the title null?");
        final ImmutableList.Builder<PlayableAudioEntry> resultBuilder = ImmutableList.builder();
        LinkedList<String> audioTargets = new LinkedList<>();
        String imageTarget = null;
        // Counts entries built across all flushes, so only the first entry keeps the bare title.
        int itemCount = 0;
        for (int mediaIndex = 0; mediaIndex < mediaItems.size(); ++mediaIndex) {
            final MediaItem media = mediaItems.get(mediaIndex);
            final MediaEntry entry = media.getEntry();
            if (null == entry) {
                continue;
            }

            switch (media.getType()) {
                case IMAGE:
                    // A later image replaces an earlier one, but entries already built keep the
                    // image they were given.
                    imageTarget = entry.getUrl();
                    break;
                case AUDIO:
                    audioTargets.add(entry.getUrl());
                    break;
                default:
                    Timber.w(String.format("Ignoring %s MediaType while parsing out audio playables", media.getType()));
            }

            // Add each audioTarget into its own playable.
            if (Strings.isNullOrEmpty(imageTarget) && mediaIndex + 1 < mediaItems.size()) {
                // Keep buffering while no image is known, unless this is the final item.
                continue;
            }

            for (final String url : audioTargets) {
                String mediaTitle = title; // use this as a base if we have multiple audio streams.
                if (itemCount > 0) {
                    mediaTitle = mediaTitle + "_" + Integer.toString(itemCount);
                }
                resultBuilder.add(new PlayableAudioEntry(
                        url, imageTarget, author, mediaTitle, subcategory
                ));
                itemCount++;
            }
            // Clearing after each flush stops a URL from being emitted again once every later item
            // triggers a flush.
            audioTargets.clear();
        }
        return resultBuilder.build();
    }

    /**
     * The network reads run on the executor from MobileLocalNews, so the caller never blocks, and
     * failures such as IOException surface through the returned future.
     */
    @NonNull
    public static ListenableFuture<List<String>> getPlayableUrl(final Context context, final String audioStream) {
        final ListeningExecutorService executorService = MobileLocalNews.getExecutorService();
        final PlaylistResolverCallable callable = new PlaylistResolverCallable(audioStream);
        final ListenableFuture<List<String>> resolvedUrlFuture = executorService.submit(callable);
        return resolvedUrlFuture;
    }

    private static class PlaylistResolverCallable implements Callable<List<String>> {
        private String audioStream;

        private PlaylistResolverCallable(final String sourceUrl) {
            audioStream = sourceUrl;
        }

        /**
         * Dispatch is by URL suffix only. PLS is checked first, and a URL that matches neither
         * suffix comes back as a one-element list.
         */
        @Override
        public List<String> call() throws Exception {
            final List<String> result;
            if (isPls(audioStream)) {
                result = getPlsTarget(audioStream);
            } else if (isM3u(audioStream)) {
                result = getM3uTarget(audioStream);
            } else {
                result = ImmutableList.of(audioStream);
            }
            return result;
        }

        private List<String> getM3uTarget(final String targetStream) throws IOException {
            Preconditions.checkNotNull(targetStream);
            final String rootUrl = getPlaylistRoot(targetStream);
            final Set<String> accumulator = new LinkedHashSet<>();
            HttpURLConnection connection = null;
            try {
                final URL url = new URL(targetStream);
                connection = (HttpURLConnection) url.openConnection();
                final List<String> playlistLines =
                        IOUtils.readLines(new BufferedInputStream(connection.getInputStream()));

                boolean isEXTM3U = false;
                for (final String entry : playlistLines) {
                    final String trimmedEntry = entry.trim();
                    String lookup = null;
                    if (trimmedEntry.startsWith("#EXTM3U")) {
                        isEXTM3U = true;
                    } else if (!trimmedEntry.startsWith("#")) {
                        if (trimmedEntry.startsWith("http")) {
                            // full url given;
                            lookup = trimmedEntry;
                        } else {
                            lookup = rootUrl + "/" + trimmedEntry;
                        }
                    }
                    if (lookup != null) {
                        if (isM3u(lookup)) {
                            accumulator.addAll(getM3uTarget(lookup));
                        } else if (isEXTM3U) {
                            accumulator.add(targetStream); // just try the url we were originally given.
                            break;
                        } else {
                            accumulator.add(lookup);
                        }
                    }
                }
            } finally {
                // The connection is released even when reading or a nested resolution throws.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return ImmutableList.copyOf(accumulator);
        }

        /**
         * Returns everything before the last '/', with no trailing slash. A URL without any '/'
         * makes substring throw StringIndexOutOfBoundsException.
         */
        private String getPlaylistRoot(final String targetStream) {
            return targetStream.substring(
                    0,
                    targetStream.lastIndexOf('/')
            );
        }

        /**
         * The body is read only when the response Content-Type contains "pls"; otherwise the
         * result is empty. Each trimmed line of the form File, optional digits, '=' and a value
         * adds that non-whitespace value, in order and without duplicates.
         */
        private List<String> getPlsTarget(final String targetStream) throws IOException {
            Preconditions.checkNotNull(targetStream);
            final Set<String> accumulator = new LinkedHashSet<>();
            HttpURLConnection connection = null;
            try {
                final URL url = new URL(targetStream);
                connection = (HttpURLConnection) url.openConnection();
                final String type = connection.getContentType();
                if (type != null && type.contains("pls")) {
                    final Pattern pattern = Pattern.compile("^File[\\d]*=([\\S]*)$", Pattern.MULTILINE);
                    final List<String> playlistLines =
                            IOUtils.readLines(new BufferedInputStream(connection.getInputStream()));
                    for (final String line : playlistLines) {
                        final String trimmedEntry = line.trim();
                        final Matcher matcher = pattern.matcher(trimmedEntry);
                        if (matcher.find() && matcher.groupCount() > 0) { // groupCount should always be 1 here.
                            accumulator.add(matcher.group(1));
                        }
                    }
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return ImmutableList.copyOf(accumulator);
        }

        /**
         * True for URLs ending in "m3u" or "m3u8"; a query string after the extension prevents a
         * match.
         */
        private static boolean isM3u(final String audioStream) {
            return audioStream.matches(".*m3u8?$");
        }

        /**
         * Only the final three characters are checked, so no dot is needed before "pls".
         */
        private static boolean isPls(final String audioStream) {
            return audioStream.endsWith("pls");
        }
    }
}
