/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the web view an ad creative runs in,
 * remembering whether it was destroyed.
 */
package com.garrotor.advert.internal;

import android.content.Context;
import android.webkit.WebView;

public class AdWebView extends WebView {
    private boolean destroyed;

    public AdWebView(Context context) {
        super(context);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }
}
