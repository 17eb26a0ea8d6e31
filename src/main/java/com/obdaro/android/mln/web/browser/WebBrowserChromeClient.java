package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;

import java.lang.ref.WeakReference;

/**
 * Chrome client of the in-app web pages: full screen (custom) video views, their poster and
 * loading view are delegated to a {@link WebViewVideoSupportCallback}.
 */
public class WebBrowserChromeClient extends WebChromeClient {

  private final WeakReference<WebViewVideoSupportCallback> wCallback;

  public WebBrowserChromeClient(WebViewVideoSupportCallback callback) {
    wCallback = new WeakReference<>(callback);
  }

  @Override
  public Bitmap getDefaultVideoPoster() {
    WebViewVideoSupportCallback callback = wCallback.get();
    return (callback != null) ? callback.getDefaultVideoPoster() : null;
  }

  /**
   * @return the view to show while a video loads; may be null
   */
  @Override
  public View getVideoLoadingProgressView() {
    WebViewVideoSupportCallback callback = wCallback.get();
    return (callback != null) ? callback.getVideoLoadingProgressView() : null;
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    WebViewVideoSupportCallback host = wCallback.get();
    if (host != null) {
      host.onShowCustomView(view, callback);
    } else {
      callback.onCustomViewHidden();
    }
  }

  @Override
  public void onHideCustomView() {
    WebViewVideoSupportCallback host = wCallback.get();
    if (host != null) {
      host.onHideCustomView();
    }
  }

  /**
   * Implemented by the host of a web view that can show its videos full screen
   */
  public interface WebViewVideoSupportCallback {

    /**
     * @return the poster shown before a video starts, or null for the default
     */
    Bitmap getDefaultVideoPoster();

    /**
     * @return the view shown while a video loads, or null
     */
    View getVideoLoadingProgressView();

    /**
     * Called when the custom (full screen video) view must be hidden
     */
    void onHideCustomView();

    /**
     * Called when a video asks to be shown full screen in the given view
     */
    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
  }
}
