/*
 * Base of the article stream cells, a ViewGroup that places its children at absolute positions. A
 * subclass computes each child's x and y while measuring and stores them with LayoutParams.setXY;
 * onLayout then puts every child that is not GONE at that point plus its margins, at its measured
 * size. The layout-params overrides make sure every child carries this class's LayoutParams, which
 * those casts rely on. setItem keeps the shown item for the content description and for picking a
 * placeholder colour.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.google.common.base.Optional;

/**
 * Base of the article stream cells. Children are placed at absolute positions that the
 * subclass computes while measuring ({@link LayoutParams#setXY(View, int, int)}); the child
 * views are looked up once inflated ({@link #findChildViews()}).
 */
public abstract class ArticleStreamBaseView extends ViewGroup {

    /**
     * Placeholder drawables shown while a stream image loads
     */
    protected static final int[] STUB_COLORS = {
            R.drawable.stream_stub_color_0,
            R.drawable.stream_stub_color_1,
            R.drawable.stream_stub_color_2
    };

    private StreamItem mItem = null;

    public ArticleStreamBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the child views; called once the view is inflated
     */
    protected abstract void findChildViews();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child lookup runs after the base class has finished inflating, so the children from
        // XML are in place.
        findChildViews();
    }

    /**
     * Sets the item this cell shows
     */
    public void setItem(StreamItem item) {
        mItem = item;
        // A null item or a missing title clears the content description.
        final Optional<String> title = item != null ? item.getTitle() : Optional.<String>absent();
        setContentDescription(title.orNull());
    }

    /**
     * @return the placeholder drawable for the current item
     */
    @DrawableRes
    protected int getStubImageId() {
        final String id = mItem != null ? mItem.getId() : null;
        final int hash = id != null ? id.hashCode() : 0;
        // Masking with Integer.MAX_VALUE clears the sign bit, so the modulo is never negative: a
        // hash of -7 becomes 2147483641, and 2147483641 % 3 is 1. The same id always gets the same
        // colour, and a null item or id gets the first.
        return STUB_COLORS[(hash & Integer.MAX_VALUE) % STUB_COLORS.length];
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bounds passed in are ignored; positions are relative to this view, and GONE children
        // are neither placed nor given space.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int x = lp.x + lp.leftMargin;
                final int y = lp.y + lp.topMargin;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get this class's LayoutParams, so the casts in onLayout and
        // setXY hold for them.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for foreign params makes the framework convert them through
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added.
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        public int x = 0;
        public int y = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Must run during the subclass's measure pass, before onLayout reads x and y; the view
         * must be a child of such a cell, or the cast fails.
         */
        public static void setXY(View view, int x, int y) {
            final LayoutParams lp = (LayoutParams) view.getLayoutParams();
            lp.x = x;
            lp.y = y;
        }
    }
}
