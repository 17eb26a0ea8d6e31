package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.lang.ref.WeakReference;

/**
 * Default browser interactions are handled with this.
 */
public class DefaultChromeClient extends WebChromeClient {

  /**
   * Held weakly so this client does not keep the callback alive. Every method checks for null and
   * does nothing, or returns null, once it has been collected.
   */
  private WeakReference<WebChromeDefaultSupportCallback> mActivity = null;

  public DefaultChromeClient(WebChromeDefaultSupportCallback rActivity) {
    mActivity = new WeakReference<>(rActivity);
  }

  @Override
  public void onGeolocationPermissionsShowPrompt(String origin,
                                                 GeolocationPermissions.Callback callback) {
    // Location access is always refused. Because retain is false, the refusal is not remembered
    // and the page may prompt again.
    callback.invoke(origin, false, false);
  }

  @Override
  public Bitmap getDefaultVideoPoster() {
    WebChromeDefaultSupportCallback act = mActivity.get();
    return (act != null) ? act.getDefaultVideoPoster() : null;
  }

  @Override
  public View getVideoLoadingProgressView() {
    WebChromeDefaultSupportCallback act = mActivity.get();
    return (act != null) ? act.getVideoLoadingProgressView() : null;
  }

  @Override
  public void onHideCustomView() {
    WebChromeDefaultSupportCallback act = mActivity.get();
    if (act != null) {
      act.onHideCustomView();
    }
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    // If the callback is gone, the request is dropped and the given CustomViewCallback is never
    // invoked.
    WebChromeDefaultSupportCallback act = mActivity.get();
    if (act != null) {
      act.onShowCustomView(view, callback);
    }
  }

  @Override
  public void openFileChooser(final ValueCallback<Uri> uploadFile, String acceptType, String capture) {
    // The acceptType and capture arguments are discarded, so this variant never passes the page's
    // requested type on.
    openFileChooser(uploadFile);
  }

  public void openFileChooser(final ValueCallback<Uri> uploadFile, String acceptType) {
    // If the callback has been collected, uploadFile is never invoked, so the page gets no
    // response at all.
    WebChromeDefaultSupportCallback act = mActivity.get();
    if (act != null) {
      act.onPickFileRequested(uploadFile, acceptType);
    }
  }

  public void openFileChooser(final ValueCallback<Uri> uploadFile) {
    // Any file type may be chosen
    openFileChooser(uploadFile, "");
  }

  /**
   * Interface that must be implemented in order to get interactive responses from a browser
   */
  public interface WebChromeDefaultSupportCallback {

    /**
     * Requested to show a custom view for the video being displayed
     *
     * @param view     The view to be shown
     * @param callback The callback to supply the view once it's been filled in
     */
    void onShowCustomView(View view, CustomViewCallback callback);

    /**
     * Called when the custom view is requested to be hidden
     */
    void onHideCustomView();

    /**
     * Getter for the default video poster
     *
     * @return The bitmap of the video poster
     */
    Bitmap getDefaultVideoPoster();

    /**
     * Getter for the loading view to show while the video is being set up
     *
     * @return The view to represent the video while it is loading
     */
    View getVideoLoadingProgressView();

    /**
     * Called from the {@link WebChromeClient} when this Web View is requesting to pick a file
     * @param rUploadMessage A callback object where the response will be delivered.
     * @param rAcceptType What file type(s) can be chosen, as defined by {@link android.content.Intent#setType Intent#setType} rules.
     */
    void onPickFileRequested(ValueCallback<Uri> rUploadMessage, String rAcceptType);
  }
}
