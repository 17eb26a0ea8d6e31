/*
 * Shows an article view at position 0 and, once showArticle has been called and an ad view is set,
 * a second item at position 1. Positions map to ViewType ordinals for both item ids and view
 * types, and onCreateViewHolder maps the type back by ordinal. The article gets a ScrollProxyFrame
 * and the ad an inflated frame, and each holder receives its view through bind. Setting adView
 * after the article is shown notifies position 1, so the item count stays in step.
 */
package com.obdaro.android.mln.app.ui.article

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.ScrollProxyFrame

import kotlin.properties.Delegates
import kotlin.reflect.KProperty

/**
 * Adapter holding an article view and an optional ad view.
 * Initially no ad view will be displayed and the article view will take all available space.
 * When an ad view is provided and [showArticle] is called the adapter will
 * show the ad view below the article view.
 */
class ArticleAdapter(private val articleView: View, adView: View? = null) : RecyclerView.Adapter<ContainerHolder>() {

    /**
     * Gates the ad row: getItemCount stays 1 until this is true, even when an ad view is already
     * set.
     */
    private var showArticle = false

    /**
     * Ordinals double as view types and item ids, so ARTICLE is 0 and AD is 1; reordering would
     * swap them.
     */
    enum class ViewType {
        ARTICLE,
        AD
    }

    override fun getItemId(position: Int): Long = when (position) {
        0 -> ViewType.ARTICLE.ordinal.toLong()
        1 -> ViewType.AD.ordinal.toLong()
        else -> throw IllegalStateException("Unknown position $position")
    }

    fun showArticle() {
        // Computed before the flag flips, so a second call inserts nothing; with no ad view
        // nothing is inserted.
        val insertAd = !showArticle && adView != null
        showArticle = true
        if (insertAd) notifyItemInserted(1)
        articleView.requestLayout()
    }

    fun isShowingArticle(): Boolean = showArticle

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> ViewType.ARTICLE.ordinal
            1 -> ViewType.AD.ordinal
            else -> throw IllegalArgumentException("Unsupported adapter position $position")
        }
    }

    override fun getItemCount(): Int = when (showArticle && adView != null) {
        true -> 2
        false -> 1
    }

    override fun onBindViewHolder(holder: ContainerHolder?, position: Int) {
        val view = when (position) {
            0 -> articleView
            1 -> adView!!
            else -> throw IllegalArgumentException("Unknown postition $position")
        }

        holder!!.bind(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ContainerHolder {
        // Reverses the ordinal mapping from getItemViewType.
        val type = ViewType.values()[viewType]

        val containerFrame = when (type) {
            ViewType.ARTICLE -> ScrollProxyFrame(parent!!.context)
            ViewType.AD -> LayoutInflater.from(parent!!.context)
                    .inflate(R.layout.article_ad_frame, parent, false) as ViewGroup
        }

        return ContainerHolder(containerFrame)
    }

    var adView: View? by Delegates.observable(adView) { prop: KProperty<*>, old: View?, new: View? ->
        if (old != new && showArticle) {
            when {
                old == null -> notifyItemInserted(1)
                new == null -> notifyItemRemoved(1)
                else -> notifyItemChanged(1)
            }
        }
    }
}
