package com.obdaro.android.mln.articles.web.extensions;

import android.support.annotation.NonNull;
import android.webkit.WebView;

public interface WebViewExtension {

    enum ProcessingStatus {HANDLED, CONTINUE}

    /**
     * Processes a url loaded by webview
     *
     * @return HANDLED if this extension handled the url, CONTINUE otherwise
     */
    @NonNull
    ProcessingStatus processUrlLoad(WebView view, String url);
}
