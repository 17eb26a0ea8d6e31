/*
 * Turns each Article into a clickable entry for a scrolling stream. At construction it builds the
 * display data once: title, media tag and icon, plain-text description, thumbnail, style and
 * optional debug text. It also builds a navigation URI from category, subcategory and article
 * guid. convertArticles reads the session debug flag once and produces an immutable list of items.
 * bindViewHolder gives a holder the prebuilt data and registers the item as that holder's click
 * listener, so a tap opens whatever MlnUriIntents resolves for the URI.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemContainer;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamItemViewHolder;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class ArticleStreamItem implements View.OnClickListener {
    private final Article article;
    private final StreamItem streamItem;

    private final MlnUri navUri;

    private ArticleStreamItem(final Context context,
                              final Article art,
                              final String categoryId,
                              final String subcategoryId,
                              final boolean debug) {
        article = art;
        streamItem = convertArticle(context, art, debug);
        navUri = new MlnNavUri(
                categoryId,
                subcategoryId,
                art.getGuid()
        );
    }

    /**
     * The id is built from guid plus version, so a new version of the same article gets a
     * different id. For example, guid "a1" with version 3 hashes the string "a13". The int hash is
     * widened to long.
     */
    public long getId() {
        String rawId = article.getGuid() + article.getVersion();

        return rawId.hashCode();
    }

    /**
     * Only hands over data that was prepared in the constructor, so binding does no conversion
     * work; the item itself becomes the click handler.
     */
    public void bindViewHolder(StreamItemViewHolder holder) {
        holder.setStreamItem(streamItem);
        holder.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (navUri != null) {
            // Uses the clicked view's context to build the intent and start the activity, so no
            // context is stored on the item.
            Context context = v.getContext();
            Intent intent = MlnUriIntents.forUri(context, navUri);
            context.startActivity(intent);
        }
    }

    public static List<ArticleStreamItem> convertArticles(final Context context, final List<Article> articles, final String categoryId,
                                                          final String subcatId) {
        // The debug flag is read once per call and applied to every article in the list.
        MLNSession session = MLNSession.getExistingInstance(context);

            boolean debug = session.inDebugMode();
            ImmutableList.Builder<ArticleStreamItem> builder = ImmutableList.builder();
            for (Article article : articles) {
                builder.add(new ArticleStreamItem(context, article, categoryId, subcatId, debug));
            }

            return builder.build();
    }

    @NonNull
    private static StreamItemContainer convertArticle(final Context context, final Article article, final boolean debug) {
        // Throws NullPointerException right away if the article is null.
        Preconditions.checkNotNull(article);
        Resources resources = context.getResources();

        StreamItemContainer.Builder builder = StreamItemContainer.builder();
        builder.title(article.getTitle());
        builder.decorationMessage(getMediaTagText(article, resources));
        builder.decorationIconId(getMediaIcon(article, resources));
        builder.description(article.getContentWithoutHTML());
        builder.imageUrl(article.getThumbnailImage());
        builder.id(article.getGuid());
        builder.setStyle(article.getStyle());
        // Debug text is one field per line, e.g. "GUID:x" then "EndDisplay:…", "Priority:…",
        // "Order:…" and "PubEpoch:…", joined by newlines.
        if (debug) {
            final String debugText = "GUID:" + article.getGuid()
                    + "\nEndDisplay:" + article.getEndDisplay()
                    + "\nPriority:" + article.getPriority()
                    + "\nOrder:" + article.getOrder()
                    + "\nPubEpoch:" + article.getPubEpoch();
            builder.debugText(debugText);
        }

        return builder.build();
    }

    /**
     * Counts the media of the article's primary type and returns null when there are none. Audio
     * uses a format string with the count and video uses a plural string. Any other type gets a
     * tag only when the count is above one, so a single photo gets none while 3 photos get the
     * plural form filled with 3.
     */
    @Nullable
    private static String getMediaTagText(final Article article, final Resources resources) {
        MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        Iterable<MediaItem> items = article.getMedia(mediaType);
        String mediaTagText = null;
        int size = Iterables.size(items);
        if (size > 0) {
            switch (mediaType) {
                case AUDIO:
                    mediaTagText = resources.getString(R.string.stream_audio_tag, size);
                    break;
                case VIDEO:
                    mediaTagText = resources.getQuantityString(R.plurals.stream_video_tag, size, size);
                    break;
                default:
                    if (size > 1) {
                        mediaTagText = resources.getQuantityString(R.plurals.stream_photo_tag, size, size);
                    }
                    break;

            }
        }
        return mediaTagText;
    }

    @NonNull
    private static Integer getMediaIcon(final Article article, final Resources resources) {
        // -1 means no icon. The branches mirror getMediaTagText, so an icon is chosen in exactly
        // the cases where a tag text is.
        Integer mediaIcon = -1;
        MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        Iterable<MediaItem> items = article.getMedia(mediaType);
        int size = Iterables.size(items);
        if (size > 0) {
            switch (mediaType) {
                case AUDIO:
                    mediaIcon = R.drawable.audio_label;
                    break;
                case VIDEO:
                    mediaIcon = R.drawable.video_label;
                    break;
                default:
                    if (size > 1) {
                        mediaIcon = R.drawable.photo_label;
                    }
                    break;

            }
        }
        return mediaIcon;
    }
}
