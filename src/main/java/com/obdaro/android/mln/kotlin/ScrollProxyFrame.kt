/*
 * Lets a tall frame show a child that is no taller than the frame's parent and that follows the
 * visible part of the frame. onMeasure gives the frame the child's full content height but limits
 * the child to the parent's height. syncOffset runs after each layout and each move. It shifts the
 * child down by how far the frame's top sits above its parent's top, then scrolls the child's
 * content back by the same amount.
 */
package com.obdaro.android.mln.kotlin

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class ScrollProxyFrame @JvmOverloads constructor(context: Context,
                                                 attrSet: AttributeSet? = null,
                                                 defStyle: Int = 0
) : FrameLayout(context, attrSet, defStyle) {

    private val rectOffset: Point = Point()
    private val postRect: Rect = Rect()

    init {
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    private fun syncOffset() {
        val child = getChildAt(0)
        if (child != null && getGlobalVisibleRect(postRect, rectOffset)) {
            // For example, top -50, height 1000 and a 400-high child put the child at 50; top -800
            // stops it at 600, flush with the bottom.
            val postOffsetY: Int = Math.min(Math.max(0, -top), height - child.height)
            val move = postOffsetY - child.top
            child.offsetTopAndBottom(move)
            child.scrollTo(0, child.top)
        }
    }

    override fun offsetTopAndBottom(offset: Int) {
        super.offsetTopAndBottom(offset)
        // Moving the frame changes top, so the child's offset is recomputed after each move.
        syncOffset()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val child = getChildAt(0)
        var heightSpec = heightMeasureSpec
        if (child != null) {
            child.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED)
            setMeasuredDimension(child.measuredWidth, child.measuredHeight)
            // Inside with, measuredHeight is the parent's, so the child is remeasured at the
            // parent's height, which the next step caps at the child's content height.
            with(if (parent != null && parent is ViewGroup) parent as ViewGroup else null) {
                if (this != null) {
                    heightSpec = View.MeasureSpec
                            .makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
                }
            }
            if (View.MeasureSpec.getSize(heightSpec) > child.measuredHeight) {
                heightSpec = View.MeasureSpec
                        .makeMeasureSpec(child.measuredHeight, View.MeasureSpec.EXACTLY)
            }

            child.measure(widthMeasureSpec, heightSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        syncOffset()
    }

}
