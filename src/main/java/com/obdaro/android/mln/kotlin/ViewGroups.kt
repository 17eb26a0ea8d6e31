package com.obdaro.android.mln.kotlin

import android.view.View
import android.view.ViewGroup

/**
 * The direct children of this group, in drawing order (a snapshot: adding or removing views later
 * does not change the returned list).
 */
fun ViewGroup.allViews(): List<View> = (0 until childCount).map { getChildAt(it) }
