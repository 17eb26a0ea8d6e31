/*
 * Turns a stored URL into a view intent that the platform routes to whatever app handles that URL,
 * then launches it from the given context.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenBrowser extends OpenSignal{

  private String url;

  public OpenBrowser(String targetUrl) {
    this.url = targetUrl;
  }

  @Override
  public Optional<Intent> getIntent(Context context, Subcategory parentSubCat,
                                    Article rArticle, @Nullable ImmutableList<Article> articleList) {
    // Starts absent so that any Throwable raised while parsing the URL or building the intent
    // yields an absent result instead of propagating.
    Optional<Intent> result = Optional.absent();
    try {
      Intent i = new Intent();
      i.setAction(Intent.ACTION_VIEW);
      i.setData(Uri.parse(url));
      result = Optional.of(i);
    } catch(Throwable t) {

    }

    return result;
  }

  @Override
  public void handleIntent(Context context, Intent intent) {
    context.startActivity(intent);
  }

  public String getTargetUrl() {
    return url;
  }
}
