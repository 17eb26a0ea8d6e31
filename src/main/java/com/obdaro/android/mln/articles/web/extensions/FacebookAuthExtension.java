/*
 * Intercepts the Facebook login flow inside the article WebView. Login, checkpoint and
 * intermediate success URLs are loaded back into the view. A final success URL reloads the article
 * page instead. Any other URL is passed on as CONTINUE.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.ArticlePage;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class FacebookAuthExtension implements WebViewExtension {

    /**
     * Held weakly so the extension does not keep the page alive; once the page is collected,
     * reloads are silently skipped.
     */
    WeakReference<ArticlePage> wActivePage = new WeakReference<>(null);
    public FacebookAuthExtension(ArticlePage wActivePage) {
        this.wActivePage = new WeakReference<>(wActivePage);
    }

    @Override
    @NonNull
    public ProcessingStatus processUrlLoad(WebView view, String url) {
        Timber.d("Loading other url:" + url);
        ProcessingStatus result = ProcessingStatus.HANDLED;
        // Branch order matters: a login_success URL that contains "next" fails both reload
        // branches and lands in the plain-load branch below. For example,
        // ".../login_success.php?_rdr" reloads the article, while
        // ".../login_success.php?next=x#_=_" is loaded into the view.
        if (url.startsWith("https://m.facebook.com/login.php") && url.contains("next")) {
            view.loadUrl(url);
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php") && !url.contains("next") && url.contains("#_=_")) {
            // Still returns HANDLED even when the page reference is gone and nothing is reloaded.
            reloadArticlePage();
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php") && !url.contains("next") && url.contains("?_rdr")) {
            reloadArticlePage();
        } else if (url.startsWith("https://m.facebook.com/plugins/login_success.php")) {
            view.loadUrl(url);
        } else if (url.startsWith("https://m.facebook.com/checkpoint")) {
            view.loadUrl(url);
        } else {
            result = ProcessingStatus.CONTINUE;
        }
        return result;
    }

    private void reloadArticlePage() {
        ArticlePage page = wActivePage.get();
        if (page != null) {
            page.reloadContent();
        }
    }
}
