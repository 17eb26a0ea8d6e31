/*
 * Maps a parsed signal onto an action that opens media, audio, a URL, a weather feature or the
 * weather location selector. create only handles MLN signals with a non-empty parameter map, and
 * picks a subclass by the "type" parameter. An unknown type or a failed parse yields absent. Each
 * subclass then builds an Intent in getIntent, and handleIntent carries that intent out.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Locale;
import java.util.Map;

public abstract class OpenSignal {

  //region constants
  private static final String INDEX_KEY = "index";
  private static final String TYPE_KEY = "type";
  private static final String TYPE_IMAGE = "image";
  private static final String TYPE_VIDEO = "video";
  private static final String TYPE_RADAR = "radar";
  private static final String TYPE_FORECAST = "forecast";
  private static final String TYPE_URL = "url";
  private static final String TYPE_AUDIO = "audio";
  private static final String TYPE_WEATHER_SELECTOR = "weatherLocationSelector";
  private static final String URL_KEY = "url";
  //endregion

  //region constructors

  public static Optional<OpenSignal> create(PreSignal preSignal) {
    OpenSignal result = null;
    if(preSignal.isMLNSignal()) {
      Map<String, String> params = preSignal.getParameters();
      if(!params.isEmpty()) {
        String type = params.get(TYPE_KEY);
        // Switching on a null String throws, so a missing type is mapped to "" and then matches no
        // case.
        switch(type == null ? "" : type){
          case TYPE_IMAGE:
          case TYPE_VIDEO:
            try {
              // The type text becomes the enum name, so "video" gives VIDEO. Any failure, such as
              // a missing or non-numeric index, is swallowed and leaves the result null.
              MediaItem.MediaType mediaType = MediaItem.MediaType.valueOf(params.get(TYPE_KEY).toUpperCase(Locale.US));
              int index = Integer.parseInt(params.get(INDEX_KEY));
              result = new OpenMedia(mediaType, index);
            } catch(Throwable t) {
            }
            break;
          case TYPE_AUDIO: {
            try {
              // Integer.parseInt throws NumberFormatException for a null or non-numeric index too,
              // so either case gives absent.
              int index = Integer.parseInt(params.get(INDEX_KEY));
              result = new OpenAudio(index);
            } catch(NumberFormatException e) {
            }
            break;
          }
          case TYPE_URL: {
            String url = params.get(URL_KEY);
            // A missing url parameter is passed on as null.
            result = new OpenBrowser(url);
            break;
          }
          case TYPE_RADAR:
          case TYPE_FORECAST: {
            Optional<Uri> uri = preSignal.getUri();
            // Requires the signal to carry a URI; Guava's get on an absent Optional throws.
            result = new OpenWeatherFeature(uri.get());
            break;
          }
          case TYPE_WEATHER_SELECTOR: {
            result = new OpenWeatherSelectorSignal();
            break;
          }
        }
      }
    }

    return Optional.fromNullable(result);
  }

  //endregion

  public abstract Optional<Intent> getIntent(Context context, Subcategory parentSubCat,
                                             Article rArticle, @Nullable ImmutableList<Article> articleList);

  /**
   * Receives the intent built by getIntent; OpenAudio, for example, starts it as a service.
   */
  public abstract void handleIntent(Context context, Intent intent);
}
