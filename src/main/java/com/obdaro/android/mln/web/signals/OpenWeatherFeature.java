/*
 * Opens the weather screen for a given Uri: the Uri fixed at construction is passed to
 * WeatherFragmentActivity's intent factory, and the resulting intent is started from the caller's
 * context.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.activity.WeatherFragmentActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenWeatherFeature extends OpenSignal {

  private final Uri uri;

  public OpenWeatherFeature(Uri rUri) {
    this.uri = rUri;
  }

  @Override
  public Optional<Intent> getIntent(Context context, Subcategory parentSubCat,
                                    Article rArticle, @Nullable ImmutableList<Article> articleList) {
    // Always yields a present Optional, built solely from the context and the stored Uri.
    Intent intent = WeatherFragmentActivity.newIntent(context, uri);
    return Optional.of(intent);
  }

  @Override
  public void handleIntent(Context context, Intent intent) {
    context.startActivity(intent);
  }

}
