/*
 * Reserves space below every row except the last and paints the divider into it. getItemOffsets
 * and onDraw must agree: the offset adds height under each non-last row, and onDraw starts at each
 * such child's bottom edge, margin and translation included, spanning the list's width inside its
 * padding.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider of the given height between the rows of a vertical list (none after the last row).
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    @Nullable
    private final Drawable divider;

    public DividerDecoration(int height, @Nullable Drawable divider) {
        this.height = height;
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, gets no gap, like the last
        // row.
        final boolean last = position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1;
        outRect.set(0, 0, 0, last ? 0 : height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Space is still reserved when the divider is null; only the painting is skipped.
        if (divider == null || height <= 0) {
            return;
        }
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int lastPosition = state.getItemCount() - 1;
        for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == lastPosition) {
                continue;
            }
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the divider attached to its row while the row is animated.
            final int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + height);
            divider.draw(canvas);
        }
    }
}
