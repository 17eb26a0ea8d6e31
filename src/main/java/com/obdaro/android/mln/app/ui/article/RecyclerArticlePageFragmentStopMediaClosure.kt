/*
 * Logs at debug level, via Timber, each string result delivered through Android's ValueCallback.
 */
package com.obdaro.android.mln.app.ui.article

import android.webkit.ValueCallback

import timber.log.Timber

/**
 * Holds no state, so any caller can reuse this one instance.
 */
internal object RecyclerArticlePageFragmentStopMediaClosure : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        Timber.d("Stopped all media >> $value")
    }
}
