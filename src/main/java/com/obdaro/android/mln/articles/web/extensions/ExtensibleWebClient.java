/*
 * Routes each URL a WebView is about to load through an ordered chain of extensions. Extensions
 * are tried in the order they were added, and the first one that reports HANDLED stops the chain.
 * If none handles the URL, it goes to a default extension. The extension list is swapped for a new
 * immutable list on every add or remove, so a URL pass already under way keeps the list it started
 * with.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import timber.log.Timber;

public class ExtensibleWebClient extends WebViewClient {

    /**
     * Never mutated in place; replaced wholesale by addExtension and removeExtension.
     */
    private List<WebViewExtension> mExtensions = ImmutableList.of();
    private WebViewExtension mDefaultExtension = new DefaultBaseExtension();

    /**
     * Appends after all existing extensions, so later additions are consulted last; a null
     * argument throws NullPointerException before the list is replaced.
     */
    public void addExtension(WebViewExtension extension) {
        ImmutableList.Builder<WebViewExtension> builder = ImmutableList.builder();
        builder.addAll(mExtensions);
        builder.add(Preconditions.checkNotNull(extension));
        mExtensions = builder.build();
    }

    public void removeExtension(WebViewExtension extension) {
        ImmutableList.Builder<WebViewExtension> builder = ImmutableList.builder();
        // Drops every element equal to the argument, so an extension added twice is removed in one
        // call; removing an absent extension leaves the same contents.
        builder.addAll(Iterables.filter(mExtensions, Predicates.not(Predicates.equalTo(extension))));
        mExtensions = builder.build();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Starts at CONTINUE so that an empty chain still falls through to the default extension.
        WebViewExtension.ProcessingStatus status = WebViewExtension.ProcessingStatus.CONTINUE;
        List<WebViewExtension> activeExtensions = ImmutableList.copyOf(mExtensions);
        for (WebViewExtension extension : activeExtensions) {
            status = extension.processUrlLoad(view, url);
            if (status.equals(WebViewExtension.ProcessingStatus.HANDLED)) {
                Timber.d("Url: " + url + " handled by extension: " + extension);
                break;
            }
        }
        // Reached with CONTINUE when no extension stopped the loop, meaning the last extension's
        // status or the initial value for an empty chain.
        if (WebViewExtension.ProcessingStatus.CONTINUE.equals(status)) {
            mDefaultExtension.processUrlLoad(view, url);
        }
        // Always claims the URL, so the WebView never loads it on its own; any navigation must be
        // done by an extension calling loadUrl.
        return true;
    }
}
