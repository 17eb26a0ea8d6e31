/*
 * Handles article-page WebView chrome events by dismissing and logging page JavaScript alert,
 * confirm and prompt dialogs instead of showing them. Video support goes to the parent with the
 * given callback.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView

import com.obdaro.android.mln.kotlin.WeakRef
import com.obdaro.android.mln.web.browser.WebBrowserChromeClient

import timber.log.Timber

class ArticlePageChromeClient (context: Context, callback: WebBrowserChromeClient.WebViewVideoSupportCallback) : WebBrowserChromeClient(callback) {

    /**
     * Held through WeakRef, so reading it can yield null; the loading-view fallback checks for
     * that.
     */
    val context by WeakRef(context)

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Cancelling resolves the page's dialog call as dismissed, and returning true stops
        // WebView showing its own dialog.
        result.cancel()
        Timber.d("blocking js alert from: $url")
        return true  // handled here
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        result.cancel()
        Timber.d("blocking js confirm from: $url")
        return true  // handled here
    }

    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
        result.cancel()
        Timber.d("blocking js prompt from: $url")
        return true  // handled here
    }

    // Fall back to a blank view when the parent has none. WeakRef to allow for GC
    override fun getVideoLoadingProgressView() = super.getVideoLoadingProgressView() ?: context?.let { View(it) }
}
