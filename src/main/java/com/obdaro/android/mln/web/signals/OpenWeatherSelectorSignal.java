/*
 * Opens the channel selection screen; holding no state, it always builds the same kind of intent
 * from ChannelSelectionActivity and starts it from the given context.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenWeatherSelectorSignal extends OpenSignal {

  @Override
  public Optional<Intent> getIntent(Context context, Subcategory parentSubCat,
                                    Article rArticle, @Nullable ImmutableList<Article> articleList) {
    // Only the context matters here, so every call returns a present Optional.
    Intent intent = ChannelSelectionActivity.newIntent(context);
    return Optional.of(intent);
  }

  @Override
  public void handleIntent(Context context, Intent intent) {
    context.startActivity(intent);
  }
}
