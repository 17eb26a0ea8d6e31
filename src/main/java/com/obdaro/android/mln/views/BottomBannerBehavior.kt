/*
 * Hides a bottom banner inside a CoordinatorLayout while a view tagged with the dodge tag string
 * is on screen. During nested scrolls and flings it lets the scrolling target be pulled up past
 * its content end to uncover the banner. Nested-scroll callbacks store the banner and target,
 * shift the target's translationY, and drive a Scroller for flings. Scroll-change and
 * global-layout listeners re-run the dodge check, which sets isBannerVisible, and its observer
 * animates the banner in or out. onStartNestedScroll has to run before the other scroll callbacks
 * because it captures the child, target and context they depend on.
 */
package com.obdaro.android.mln.views

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Scroller
import com.obdaro.android.mln.R
import com.obdaro.android.mln.kotlin.WeakRef
import com.obdaro.android.mln.kotlin.postLoop
import kotlin.properties.Delegates
import timber.log.Timber

class BottomBannerBehavior @JvmOverloads constructor(
        context: Context? = null, attrSet: AttributeSet? = null
) : CoordinatorLayout.Behavior<View>(context, attrSet), ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        @JvmStatic
        fun getBehavior(view: View?): BottomBannerBehavior? =
                ((view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior) as? BottomBannerBehavior
    }

    /**
     * Starts as the constructor context and is replaced with the child's context in
     * onStartNestedScroll, so the lazy scroller and dodgeTag below can resolve on first use.
     */
    private var contextRef by WeakRef(context)
    private val scroller by lazy {
        contextRef?.let {
            Scroller(it)
        } ?: throw IllegalStateException("Unable to construct scroller without a valid context")
    }

    /**
     * Read once on first access, so the context must already be set by the first dodge check.
     */
    private val dodgeTag: String by lazy {
        contextRef?.getString(R.string.bottom_banner_behavior_dodge_me)
                ?: throw IllegalStateException("Unable to get the dodge tag without a valid context")
    }
    private var layoutRef by WeakRef<View>()
    private var targetRef by WeakRef<View>()
    private var childRef by WeakRef<View>()
    /**
     * Holds the end-fling loop runnable so it can be removed from the old target before a new loop
     * starts or a new nested scroll begins.
     */
    private var scrollRunnerRef by WeakRef<Runnable>()
    private var hideRunnerRef by WeakRef<Runnable>()
    private var hideAnimator: ObjectAnimator? = null
    /**
     * Reused as the output rect of getGlobalVisibleRect, both for the dodge check and to measure
     * the banner's on-screen height.
     */
    private var visRect = Rect()

    var isBannerVisible by Delegates.observable(true) { _, oldValue, newValue ->
        // only notify a change if these two aren't equal
        if (oldValue xor newValue) {
            childRef?.let { animateBannerVisibility(it, newValue) }
        }
    }

    fun checkForDodgeView(parent: View) {
        // getGlobalVisibleRect returns false when no part of the tagged view is on screen, so the
        // banner shows when that view is absent or fully off screen.
        val shouldShowBanner = parent.findViewWithTag<View?>(dodgeTag)?.let {
            !it.getGlobalVisibleRect(visRect)
        } ?: true

        isBannerVisible = shouldShowBanner
    }

    /**
     * Moves the global-layout listener from the old layout to the new one, so passing null just
     * stops watching.
     */
    fun watchForDodgeView(parent: View?) {
        layoutRef?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        parent?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        layoutRef = parent
    }

    override fun onMeasureChild(parent: CoordinatorLayout?, child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int): Boolean {
        when {
            child == null -> throw IllegalStateException("Android called onMeasureChild with a null child")
            parent == null -> throw IllegalStateException("Android called onMeasureChild with a null parent")
            else -> {
                // then right after we change the height we fix the translation so the visual position remains consistent
                // it also keeps us transition friendly, showing where the next measure will be
                var translationPercentage = when {
                    isBannerVisible -> 0F
                    child.measuredHeight == 0 -> 1F
                    // translation goes negative under the view or positive outside it (0 is height aligned)
                    else -> (child.translationY / child.measuredHeight)
                }
                parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
                child.translationY = child.measuredHeight * translationPercentage
                return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
            }
        }
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout?, child: View?, directTargetChild: View?, target: View?, nestedScrollAxes: Int): Boolean {
        super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes)

        // Layout watching stops once the user starts a nested scroll, and from then on the dodge
        // check runs from scroll events.
        watchForDodgeView(null)

        // stop witnessing on any unfinished motions from previous scrolls and flings by any set
        targetRef?.let { previousTarget ->
            previousTarget.viewTreeObserver.removeOnScrollChangedListener(this)
            scrollRunnerRef?.let {
                previousTarget.removeCallbacks(it)
            }
        }
        childRef?.let { previousChild ->
            hideRunnerRef?.let {
                previousChild.removeCallbacks(it)
            }
        }

        // grab class variables to know the scroller/child/target views
        contextRef = child!!.context
        // Stops any earlier fling so its position does not leak into this gesture.
        scroller.forceFinished(true)
        childRef = child
        targetRef = target
        return true
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout?, child: View?, target: View?, dx: Int, dy: Int, consumed: IntArray?) {
        // every time we see a nested scroll, check if we should show the dodge
        checkForDodgeView(target!!)

        // Undoes the pull-up first when scrolling back up. With translationY -30 and dy -50,
        // consumedY is max(-30, -50) = -30, so the target returns to 0 and 30px of the scroll is
        // consumed.
        if (isBannerVisible && target.translationY < 0 && dy < 0) {
            val consumedY = Math.max(target.translationY.toInt(), dy)
            target.translationY -= consumedY
            consumed!![1] += consumedY
        }
    }

    override fun onNestedScroll(coordinatorLayout: CoordinatorLayout?, child: View?, target: View?, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed)
        when {
            child == null || target == null -> return
            isBannerVisible && dyUnconsumed > 0 -> {
                // if we're dealing with the case of needing to "overscroll" against our content
                // we don't want to scroll but we want to visually pop the view below us down

                // this is done by manually offsetting the target's translation here
                // to keep count of how far away we've strayed from the visual 0,0 translation
                target.translationY = -1 * Math.min(child.measuredHeight.toFloat(), Math.abs(target.translationY - dyUnconsumed))
            }
        }
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout?, child: View?, target: View?, velocityX: Float, velocityY: Float): Boolean {
        // Takes the fling only while the target is still displaced, and drives it with the
        // end-fling loop instead of a normal scroll.
        val consumedFling = isBannerVisible && target!!.translationY != 0F
        if (consumedFling) {
            startFling(target!!, velocityY)
            animateEndFling(target)
        }
        return consumedFling
    }

    override fun onNestedFling(coordinatorLayout: CoordinatorLayout?, child: View?, target: View?, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        startFling(target!!, velocityY)
        // The listener stays attached until the next onStartNestedScroll removes it from that
        // target.
        target.viewTreeObserver.addOnScrollChangedListener(this)
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed)
    }

    override fun onScrollChanged() {
        fun canScrollDown(view: View?): Boolean {
            return when (view) {
                is NestedScrollView -> view.computeVerticalScrollExtent() + view.computeVerticalScrollOffset() == view.computeVerticalScrollRange()
                is RecyclerView -> view.computeVerticalScrollExtent() + view.computeVerticalScrollOffset() == view.computeVerticalScrollRange()
                else -> {
                    Timber.w("End won't be accurate: target view isn't a known scrollable type %s", view)
                    // For other view types this returns false, so the end-of-fling animation never
                    // starts from here.
                    false
                }
            }
        }

        // Advances the scroller to the current time so currY is up to date.
        scroller.computeScrollOffset()
        targetRef?.let {
            canScrollDown(it).let { scrollEnded ->
                checkForDodgeView(it)
                if (scrollEnded && isBannerVisible) {
                    animateEndFling(it)
                }
            }
        }
    }

    override fun onGlobalLayout() {
        layoutRef?.let {
            checkForDodgeView(it)
        }
    }

    private fun startFling(target: View, velocityY: Float) {
        scroller.forceFinished(true)
        // Starts at scrollY plus the current pull-up distance, so the fling carries on from where
        // the target visually is, with no Y bounds.
        scroller.fling(
                target.scrollX, (target.scrollY + Math.abs(target.translationY)).toInt(), 0, velocityY.toInt(), 0, 0, Int.MIN_VALUE, Int.MAX_VALUE
        )
    }

    private fun animateEndFling(view: View) {
        scrollRunnerRef?.let {
            view.removeCallbacks(it)
        }
        view.postLoop(0L) {
            scroller.computeScrollOffset()
            // The amount the fling has gone past the real scroll position, clamped to the banner's
            // visible height. With currY 1150, scrollY 1000 and a visible height of 120, y becomes
            // 120 and the loop stops.
            val overscroll = scroller.currY - view.scrollY
            childRef!!.getGlobalVisibleRect(visRect)
            val max = visRect.height()
            val y = Math.max(0, Math.min(max, overscroll))
            view.translationY = -1F * y
            // keep looping until the scroller stops or the banner is fully uncovered
            !scroller.isFinished && !(y == max)
        }.let {
            scrollRunnerRef = it
        }
    }

    internal fun animateBannerVisibility(child: View, visible: Boolean) {
        // Showing slides from the full height below back to 0, and hiding does the reverse. An
        // 80px banner hides by animating translationY from 0 to 80 over 250 ms.
        val from = if (visible) child.measuredHeight.toFloat() else 0F
        val to = if (!visible) child.measuredHeight.toFloat() else 0F
        (hideAnimator ?: ObjectAnimator.ofFloat(child, "translationY", from, to).setDuration(250))
                .let { animator ->
                    if (animator.isRunning) {
                        // If the animation is already running, reversing it turns back from the
                        // current point instead of jumping to the start.
                        animator.reverse()
                    } else {
                        animator.start()
                    }
                }
    }
}
