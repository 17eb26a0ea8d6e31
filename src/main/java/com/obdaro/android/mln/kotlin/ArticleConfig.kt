package com.obdaro.android.mln.kotlin

import android.annotation.SuppressLint
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * Sets up a web view for showing an article drawn into the article HTML template:
 * scripts and DOM storage on (the template renders and swaps articles with javascript),
 * fresh loads, no scroll bars (the enclosing list scrolls).
 */
@SuppressLint("SetJavaScriptEnabled")
fun WebView.articleConfig() {
    isFocusable = true
    isFocusableInTouchMode = true
    isHorizontalScrollBarEnabled = false
    isVerticalScrollBarEnabled = false
    scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        cacheMode = WebSettings.LOAD_NO_CACHE
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
        mediaPlaybackRequiresUserGesture = false
    }
}
