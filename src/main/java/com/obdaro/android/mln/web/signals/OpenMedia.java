/*
 * Opens one media item of an article: it keeps a media type and index and hands them, with the
 * article and its subcategory context, to ArticleIntentFactory, which decides what intent to
 * build.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenMedia extends OpenSignal {

  private MediaItem.MediaType type;
  private int index;

  public OpenMedia(final MediaItem.MediaType type, int index) {
    this.type = type;
    this.index = index;
  }

  @Override
  public Optional<Intent> getIntent(Context context, Subcategory parentSubCat,
                                    Article rArticle, @Nullable ImmutableList<Article> articleList) {
    // parentSubCat must be non-null because its parent is read here; whether an intent is produced
    // is left to the factory's Optional.
    return ArticleIntentFactory.getInteractionIntent(
        context, parentSubCat.getParent(), parentSubCat, rArticle, type, index);
  }

  @Override
  public void handleIntent(Context context, Intent intent) {
    context.startActivity(intent);
  }

  public int getTargetIndex() {
    return index;
  }

  public MediaItem.MediaType getTargetType() {
    return type;
  }
}
