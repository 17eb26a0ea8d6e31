/*
 * Spaces RecyclerView items evenly by giving each side half the requested gap, so neighbouring
 * items add up to the full gap. The outer edge of the first and last rows is doubled to match.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleItemDecoration extends RecyclerView.ItemDecoration {

    private final int vertPadding;
    private final int horizontalPadding;

    /**
     * Integer halving: 9 becomes 4, which gives 8 between items rather than 9.
     */
    public SimpleItemDecoration(final int vertical, final int horizontal) {
        this.vertPadding = vertical / 2;
        this.horizontalPadding = horizontal / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        final int position = parent.getChildAdapterPosition(view);
        final int totalItems = parent.getAdapter().getItemCount();
        final int spanCount;
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else {
            spanCount = 1;
        }
        // first position of the last row (a full row when items divide evenly)
        final int remainder = totalItems % spanCount;
        // Example with 3 spans: 7 items leave remainder 1, so lastIndex is 6 and only item 6 is a
        // footer. 6 items leave remainder 0, so lastIndex is 3 and items 3 to 5 are footers. A
        // layout manager other than a grid counts as one span.
        final int lastIndex = totalItems - (remainder == 0 ? spanCount : remainder);

        final boolean isHeader = position < spanCount;
        final boolean isFooter = position >= lastIndex;

        final int horizontal = horizontalPadding;
        final int vertical = vertPadding;

        // With a vertical of 10 the half is 5: the first row gets 10 on top, and two stacked items
        // meet with 5 plus 5.
        final int top = isHeader ? vertical * 2 : vertical;
        final int bottom = isFooter ? vertical * 2 : vertical;
        outRect.set(horizontal, top, horizontal, bottom);
    }
}
