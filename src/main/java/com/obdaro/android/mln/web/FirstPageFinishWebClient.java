package com.obdaro.android.mln.web;

import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Passes the first onLoadResource() data up to a callback function.
 * Subsequent calls to onLoadResource() or any other events are passed up to the super methods
 */
public class FirstPageFinishWebClient extends ExtensibleWebClient {
  //region Constants

  private static final boolean DEBUG = false;

  /**
   * The default. If the user clicked a link, it will be opened externally
   */
  public static final int LOAD_NORMAL = 0;
  /**
   * If this mode is set, all links will be opened in an external browser
   */
  public static final int LOAD_FORCE_EXTERNAL = 1;
  /**
   * If this mode is set, all links will be opened internally.
   */
  public static final int LOAD_FORCE_INTERNAL = 2;
  //endregion

  //region Members

  private WeakReference<FirstPageCallback> wCallback = null;
  private boolean                          mFirst    = true;

  private int mLoadMode = LOAD_NORMAL;
  //endregion

  /**
   * Determines whether to do the default for this link (from LOAD_NORMAL) or override it with
   * the load mode (entirely external or internal)
   * @param rLoadMode The type of loading mode to use
   * @param hitTestResult The details about which kind of link was pressed
   * @return True if it should be loaded in an external browser, false otherwise
   */
  static boolean shouldLoadExternally(int rLoadMode, WebView.HitTestResult hitTestResult) {
    switch(rLoadMode) {
      case LOAD_FORCE_EXTERNAL:
        return true;
      case LOAD_FORCE_INTERNAL:
        return false;
      default:
        // Check the result
        if(null == hitTestResult) return false;
        switch(hitTestResult.getType()) {
          // Unknown or unsupported linking type
          case WebView.HitTestResult.UNKNOWN_TYPE:
          // Images
          case WebView.HitTestResult.IMAGE_TYPE:
          // Editable text fields
          case WebView.HitTestResult.EDIT_TEXT_TYPE:
            // Internal
            return false;
          default:
            // Everything else
            return true;
        }
    }
  }

  //region Constructors

  /**
   * Constructor with callback object that will be called with the first onLoadResource() event
   *
   * @param callback The callback to be executed with the first onLoadResource() event
   */
  public FirstPageFinishWebClient(FirstPageCallback callback) {
    wCallback = new WeakReference<>(callback);
  }

  /**
   * Constructor with callback object that will be called with the first onLoadResource() event
   *
   * @param callback The callback to be executed with the first onLoadResource() event
   * @param rLoadMode The load mode for clicked links.
   */
  public FirstPageFinishWebClient(FirstPageCallback callback, int rLoadMode) {
    wCallback = new WeakReference<>(callback);
    mLoadMode = rLoadMode;
  }

  //endregion

  //region WebViewClient

  @Override
  public void onLoadResource(WebView view, String url) {
    if (mFirst) {
      mFirst = false;
      // First resource is being loaded, trigger callback
      FirstPageCallback parent = wCallback.get();
      if (parent != null) {
        parent.onPageLoaded(view, url);
      }
    }
    super.onLoadResource(view, url);

  }

  public void setLoadMode(int rLoadMode) {
    mLoadMode = rLoadMode;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Timber.d("shouldOVerrideUrlLoading url: " + url);
    WebView.HitTestResult hitTest = view.getHitTestResult();
    if (!shouldLoadExternally(mLoadMode, hitTest)) {
      if(url.contains(".m3u") || url.contains(".rtsp") || !url.startsWith("http")) {
        // Let the extensions handle streams and non-http links
        return super.shouldOverrideUrlLoading(view, url);
      }
    } else {
      super.shouldOverrideUrlLoading(view, url);
      return true;
    }
    return false;
  }
  //endregion

  //region Callback Interface

  /**
   * Interface that must be implemented to execute a callback with the first onLoadResource() event
   */
  public interface FirstPageCallback {

    /**
     * Callback method to be invoked with the first onLoadResource callback
     *
     * @param view The view
     * @param url  The URL
     */
    void onPageLoaded(WebView view, String url);
  }

  //endregion

}
