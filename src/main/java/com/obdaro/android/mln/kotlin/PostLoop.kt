package com.obdaro.android.mln.kotlin

import android.view.View

/**
 * Runs [block] on this view's thread after [delay] ms, then again every [period] ms (every animation
 * frame when [period] is 0) for as long as [block] returns true.
 *
 * @return the posted runnable, so the loop can be stopped with [View.removeCallbacks]
 */
fun View.postLoop(delay: Long, period: Long = 0L, block: () -> Boolean): Runnable {
    val view = this
    val runner = object : Runnable {
        override fun run() {
            if (block()) {
                view.postNext(this, period)
            }
        }
    }
    postNext(runner, delay)
    return runner
}

private fun View.postNext(runnable: Runnable, delay: Long) {
    if (delay > 0L) {
        postDelayed(runnable, delay)
    } else {
        postOnAnimation(runnable)
    }
}
