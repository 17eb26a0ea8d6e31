/*
 * Places its children in one row or column with innerSpace between neighbours. onMeasure divides
 * the space available along the main axis evenly among the children, measures each AT_MOST its
 * share minus margins, sums their sizes along that axis and takes the largest across it. onLayout
 * then places the children one after another from the padding edge, using the sizes from the last
 * measure pass, so it depends on onMeasure running first.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.view.MeasureUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class JoinViewGroup extends ViewGroup {

    private final int innerSpace;
    private @Orientation
    int orientation;

    public JoinViewGroup(Context context) {
        this(context, null);
    }

    public JoinViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JoinViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.JoinViewGroup);
        innerSpace = (int) array.getDimension(1, 0);
        //noinspection WrongConstant
        orientation = array.getInt(0, HORIZONTAL);
        array.recycle();
    }

    /**
     * Changing the axis reruns both measure and layout.
     */
    public void setOrientation(@Orientation int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View.onMeasure stores the spec sizes for AT_MOST and EXACTLY, and those become the
        // limits below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();
        final int padWidth = getPaddingLeft() + getPaddingRight();
        final int padHeight = getPaddingTop() + getPaddingBottom();
        int widthLimit, heightLimit;
        // An unspecified spec leaves the axis unbounded.
        if ( MeasureSpec.getMode( widthMeasureSpec ) == MeasureSpec.UNSPECIFIED ) {
            widthLimit = Integer.MAX_VALUE;
        } else {
            widthLimit = getMeasuredWidth() - padWidth;
        }
        if ( MeasureSpec.getMode( heightMeasureSpec ) == MeasureSpec.UNSPECIFIED ) {
            heightLimit = Integer.MAX_VALUE;
        } else {
            heightLimit = getMeasuredHeight() - padHeight;
        }
        int width = padWidth;
        int height = padHeight;

        if (childCount > 1) {
            // For example, 3 children with innerSpace 8 and a 280px limit reserve 16px for gaps,
            // which gives each child (280-16)/3 = 88px.
            final int space = innerSpace * (childCount - 1);
            if (orientation == VERTICAL) {
                heightLimit = ( heightLimit - space ) / childCount;
                height += space;
            } else {
                widthLimit = ( widthLimit - space ) / childCount;
                width += space;
            }
        }

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int maxWidth = widthLimit - MeasureUtils.getMarginWidth(child);
            final int maxHeight = heightLimit - MeasureUtils.getMarginHeight(child);
            child.measure( MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                           MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) );

            // The result is clamped in case a child measures larger than the AT_MOST size it was
            // offered.
            int childWidth = Math.min(maxWidth, child.getMeasuredWidth());
            int childHeight = Math.min(maxHeight, child.getMeasuredHeight());

            if ( orientation==VERTICAL ) {
                // A column is as wide as its widest child plus padding and as tall as the sum of
                // its children, while a row is the reverse.
                width = Math.max(width, childWidth + padWidth);
                height += childHeight;
            } else {
                width += childWidth;
                height = Math.max(height, childHeight + padHeight);
            }
        }

        // The total is fitted to the parent's specs through MeasureUtils.clampToSpec.
        width = MeasureUtils.clampToSpec(width, widthMeasureSpec);
        height = MeasureUtils.clampToSpec(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // next is a cursor along the main axis that moves on by each child's margins, its measured
        // size and innerSpace. On the cross axis every child starts at the padding edge.
        final int padLeft = getPaddingLeft();
        final int padTop = getPaddingTop();
        int next;
        if (orientation == VERTICAL) {
            next = padTop;
        } else {
            next = padLeft;
        }

        final int max = getChildCount();
        for (int i = 0; i < max; i++) {
            final View view = getChildAt(i);

            if (orientation == VERTICAL) {
                layoutView(view, padLeft, next);
                next += MeasureUtils.getMarginHeight(view) + view.getMeasuredHeight();
            } else {
                layoutView(view, next, padTop);
                next += MeasureUtils.getMarginWidth(view) + view.getMeasuredWidth();
            }

            next += innerSpace;
        }
    }

    private void layoutView(View view, int left, int top) {
        left += MeasureUtils.getMarginLeft(view);
        top += MeasureUtils.getMarginTop(view);
        view.layout(left,
                    top,
                    left + view.getMeasuredWidth(),
                    top + view.getMeasuredHeight());
    }

    /**
     * Delegates to ViewGroup, so children get plain ViewGroup.LayoutParams.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return super.generateLayoutParams(attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return super.generateLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return super.generateDefaultLayoutParams();
    }

    /**
     * Restricts orientation arguments to HORIZONTAL or VERTICAL at lint time, and the annotation
     * is kept only in source.
     */
    @IntDef({ HORIZONTAL, VERTICAL })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientation { }

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
}
