/*
 * Picks the fragment that renders a feed by switching on its type, passing the category id and the
 * feed id to most fragment factories. Article-like types share the article stream view, and
 * slideshows and video use the gallery views. Weather and radar get instances built with an absent
 * optional argument, and web feeds are split by whether their first path looks like a playlist.
 * Any case that yields no fragment falls back to UnsupportFragment, a plain text view naming the
 * feed id: a null feed, a type with no case, or radar without Google Play services.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.app.fragment.TrafficFragment;
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment;
import com.obdaro.android.mln.app.fragment.WeatherRadarFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.articlestream.SubcategoryArticleStreamFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.android.mln.radio.RadioFragment;
import com.obdaro.mlndata.content.Subcategory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Iterator;

public class SubcategoryFragmentFactory {

  private static final String INDEX_KEY = "index";

  public static Fragment createSubcategoryView(Context context,
                                               String categoryId,
                                               Subcategory subcategory) {
    Fragment result = null;
    MobileLocalNews.getWeatherModule().getState();

    if (null != subcategory) {

      // Cases without a break fall through, so PUSH, ARTICLE and ARTICLE_STREAM share one view, as
      // do MULTI_SLIDESHOW and VIDEO; a type with no case leaves result null.
      switch(subcategory.getSubcategoryType()) {
        case PUSH:
        case ARTICLE:
        case ARTICLE_STREAM:
          result = SubcategoryArticleStreamFragment.newInstance(categoryId, subcategory.getId());
          break;
        case TRAFFIC:
          result = TrafficFragment.newInstance(categoryId, subcategory.getId());
          break;
        case SLIDESHOW:
          result = GalleryGridFragment.newInstance(categoryId, subcategory.getId());
          break;
        case MULTI_SLIDESHOW:
        case VIDEO:
          result = MultiGalleryFragment.newInstance(categoryId, subcategory.getId());
          break;
        case WEATHER:
          result = WeatherForecastFragment.newInstance(Optional.<String>absent());
          break;
        case RADAR:
          final int googlePlayCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
          // Radar needs Google Play services; otherwise the unsupported fragment is shown
          if (googlePlayCode == ConnectionResult.SUCCESS) {
            result = WeatherRadarFragment.newInstance(Optional.<String>absent());
          }
          break;
        case AUDIO_STREAM:
          // Audio feeds stream from their first path, and the parent category's name is passed
          // along with the feed's own name and image.
          final String path = getPathForSubcategory(subcategory);
          final String image = subcategory.getImageUrl();
          result = RadioFragment.newInstance(categoryId, subcategory.getParent().getName(),
                                             subcategory.getId(), subcategory.getName(), path, image);
          break;
        case WEB_VIEW:
          final String url = getPathForSubcategory(subcategory);
          // A path containing .m3u anywhere, for example one ending in list.m3u8, opens in
          // VideoFragment instead of a web view.
          if (url.contains(".m3u")) {
            result = VideoFragment.newInstance(categoryId, subcategory.getId(), url);
          } else {
            result = WebViewFragment.newInstance(categoryId, subcategory.getId(), url);
          }
          break;
        case UGC:
          result = UGCFragment.newInstance(categoryId, subcategory.getId());
          break;
      }
    }

    // Catches a null feed, an unhandled type and radar without Play services alike.
    if (result == null) {
      result = UnsupportFragment.newInstance(subcategory != null ? subcategory.getId() : null);
    }
    return result;
  }

  /**
   * Returns the first path the feed yields and throws IllegalStateException if it yields none, so
   * WEB_VIEW and AUDIO_STREAM feeds need at least one path.
   */
  private static String getPathForSubcategory(Subcategory subcategory) {
    final Iterator<String> pathIterator = subcategory.get().iterator();
    Preconditions.checkState(pathIterator.hasNext(),
               "Subcategory found without a defined path " + subcategory);

    return pathIterator.next();
  }

  /**
   * Fallback view that just prints the id of the feed it could not show.
   */
  public static class UnsupportFragment extends Fragment {
    public static UnsupportFragment newInstance(String index) {
      UnsupportFragment f = new UnsupportFragment();

      // Supply index input as an argument.
      Bundle args = new Bundle();
      // The id is kept in the arguments so it survives re-creation of the fragment; a null id is
      // shown as "Unsupported null".
      args.putString(INDEX_KEY, index);
      f.setArguments(args);

      return f;
    }

    public String getShownIndex() {
      return getArguments().getString(INDEX_KEY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      if (container == null) {
        // We have different layouts, and in one of them this
        // fragment's containing frame doesn't exist.  The fragment
        // may still be created from its saved state, but there is
        // no reason to try to create its view hierarchy because it
        // won't be displayed.  Note this is not needed -- we could
        // just run the code below, where we would create and return
        // the view hierarchy; it would just never be used.
        return null;
      }

      TextView tv = new TextView(getActivity());
      // Converts 4 dp to pixels for the screen density; at density 2.0 that is 8 px.
      int padding = (int) TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources()
                                                       .getDisplayMetrics()
                                                   );
      tv.setPadding(padding, padding, padding, padding);
      tv.setText("Unsupported " + getShownIndex());
      return tv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      // Puts a placeholder entry so the saved state always holds at least one key.
      outState.putString("FAKE_KEY", "FAKE_VALUE");
      super.onSaveInstanceState(outState);
    }
  }
}
