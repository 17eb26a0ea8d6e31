package com.obdaro.android.mln.app.ui.article

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * View holder whose container frame shows one existing view (the article web view or the ad view),
 * moving it out of any previous parent.
 */
class ContainerHolder(private val container: ViewGroup) : RecyclerView.ViewHolder(container) {

    fun bind(view: View) {
        if (view.parent === container) {
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        container.removeAllViews()
        container.addView(view)
    }
}
