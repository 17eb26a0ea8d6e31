/*
 * Builds Intents that open an article's media at a given position: images go to the gallery
 * screen, and video and audio go to the media viewer. Both getFirstInteractionIntent overloads
 * delegate to getInteractionIntent with position 0, and the shorter one uses the article's primary
 * media type. getInteractionIntent checks the position against the article's media of that type
 * and only then calls createIntent. It returns absent when the position is out of range or
 * createIntent handles no screen for the type.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

public class ArticleIntentFactory {
	
	public static Optional<Intent> getFirstInteractionIntent(final Context context,
	                                                         final Category category,
	                                                         final Subcategory subcategory,
	                                                         final Article article) {
		// Checked here because article is dereferenced for its primary media type before
		// getInteractionIntent runs its own checks.
		Preconditions.checkNotNull(article);
		return getInteractionIntent(context, category, subcategory, article, article.getPrimaryMediaType(), 0);
	}
	
	public static Optional<Intent> getFirstInteractionIntent(final Context context,
	                                                         final Category category,
	                                                         final Subcategory subcategory,
	                                                         final Article article,
	                                                         final MediaItem.MediaType mediaType) {
		return getInteractionIntent(context, category, subcategory, article, mediaType, 0);
	}
	
	public static Optional<Intent> getInteractionIntent(final Context context,
	                                                    final Category category,
	                                                    final Subcategory subcategory,
	                                                    final Article article,
	                                                    final MediaItem.MediaType mediaType,
	                                                    final int itemPos) {
		Optional<Intent> returnValue;
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(article);
		Preconditions.checkNotNull(mediaType);
		
		returnValue = Optional.absent();
		// Negative positions give absent without reading the media. Example: with three images,
		// itemPos 3 fails itemPos < size and gives absent, while itemPos 2 builds an Intent.
		if (itemPos >= 0) {
			Iterable<MediaItem> temp = article.getMedia(mediaType);
			if (!Iterables.isEmpty(temp) && itemPos < Iterables.size(temp)) {
				Intent i = createIntent(context, category, subcategory, article, mediaType, itemPos);
				// fromNullable turns the null that createIntent returns for any type other than
				// IMAGE, VIDEO or AUDIO into absent.
				returnValue = Optional.fromNullable(i);
			}
		}
		return returnValue;
	}
	
	private static Intent createIntent(Context context, Category category, Subcategory subcategory, Article article,
	                                   MediaItem.MediaType mediaType, int itemPos) {
		Intent returnValue = null;
		// category and subcategory are not null-checked by the callers above, so both must be
		// non-null when they are dereferenced here to build the navigation URI.
		final MlnUri uri = new MlnNavUri(category.getId(), subcategory.getId());
		if (MediaItem.MediaType.IMAGE.equals(mediaType)) {
			returnValue = ViewImageGalleryActivity.newIntent(context, uri, article.getGuid(), itemPos);
		}
		else if (MediaItem.MediaType.VIDEO.equals(mediaType)) {
			// Video and audio share the viewer screen; mediaType is passed along so that itemPos
			// indexes the matching media list.
			returnValue = MediaViewerActivity.newIntent(context, uri, article.getGuid(), itemPos, mediaType);
		}
		else if (MediaItem.MediaType.AUDIO.equals(mediaType)) {
			returnValue = MediaViewerActivity.newIntent(context, uri, article.getGuid(), itemPos, mediaType);
		}
		return returnValue;
	}
}
