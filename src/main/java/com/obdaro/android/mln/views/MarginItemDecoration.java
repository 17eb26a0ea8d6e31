/*
 * Adds gaps around RecyclerView items from a horizontal and a vertical Spec, giving the outer edge
 * of the first and last row or column the start and end widths and every inner side the mid width.
 * getItemOffsets sends grid managers and linear managers to their own routine and stores each
 * result on the view as a tag, so a view whose adapter position is no longer known can reuse its
 * last offsets. The observer from createOffsetInvalidator must be registered with the adapter so
 * that inserting items recomputes offsets; otherwise the old last item keeps its end margin.
 */
package com.obdaro.android.mln.views;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdaro.android.mln.R;

import timber.log.Timber;

public class MarginItemDecoration extends RecyclerView.ItemDecoration {
    private final Spec horizontalSpec;
    private final Spec verticalSpec;

    public MarginItemDecoration(Spec horizontalSpec, Spec verticalSpec){
        this.horizontalSpec = horizontalSpec;
        this.verticalSpec = verticalSpec;
    }

    /**
     * Offsets in pixels for one axis: start for the leading edge of the list, end for the trailing
     * edge, and mid for each side that faces a neighbouring item.
     */
    public static class Spec {
        public final int start;
        public final int mid;
        public final int end;

        /**
         * Two neighbours each add mid, so the gap between them equals the outer margin:
         * newSpec(16) gives start 16, mid 8 and end 16, for 16 pixels both at the edges and
         * between items.
         */
        public static Spec newSpec(float margin){
            return new Spec(margin, margin/2f, margin);
        }

        /**
         * The float values are truncated, not rounded, so newSpec(15) gives a mid of 7 and an
         * inner gap of 14.
         */
        public Spec(float start, float mid, float end) {
            this.start = (int)start;
            this.mid = (int)mid;
            this.end = (int)end;
        }

        public Spec withStart(float start){
            return new Spec(start, mid, end);
        }
        public Spec withMid(float mid){
            return new Spec(start, mid/2f, end);
        }
        public Spec withEnd(float end){
            return new Spec(start, mid, end);
        }
    }

    /**
     * An insertion can turn the old last item into an inner one, and RecyclerView does not
     * recompute offsets for views it did not rebind, so invalidateItemDecorations forces every
     * offset to be computed again.
     */
    public RecyclerView.AdapterDataObserver createOffsetInvalidator(final RecyclerView recyclerView) {
        return new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                recyclerView.invalidateItemDecorations();
            }
        };
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // A view being removed or animated has no adapter position, so its offsets cannot be
        // derived from row or column; the cached rect keeps it from jumping while it is on screen.
        if (parent.getChildAdapterPosition(view) == -1) {
            // this view is in a state of flux, and the adapter cannot report its position
            final Rect savedRect = (Rect) view.getTag(R.id.tag_item_decoration);
            if (savedRect != null) {
                outRect.set(savedRect);
            } else {
                Timber.w("Attempting to get offsets for view that is not in the adapter: %s", view);
            }
            // Assume it has not changed.
        } else {
            // GridLayoutManager extends LinearLayoutManager, so the grid check must come first or
            // grids would be spaced as plain lists. Other layout managers keep the offsets set by
            // the super call.
            if (manager instanceof GridLayoutManager) {
                computeGridPadding((GridLayoutManager) manager, view, parent, outRect);
            } else if (manager instanceof LinearLayoutManager) {
                computeLinearPadding((LinearLayoutManager) manager, view, parent, outRect);
            }
            // A copy is stored because RecyclerView reuses outRect for the next child.
            view.setTag(R.id.tag_item_decoration, new Rect(outRect));
        }
    }

    private void computeGridPadding(GridLayoutManager manager, View view, RecyclerView parent, Rect outRect) {
        final int position = parent.getChildAdapterPosition(view);
        final RecyclerView.Adapter adapter = parent.getAdapter();

        final int spanCount = manager.getSpanCount();
        final GridLayoutManager.SpanSizeLookup spanSizeLookup = manager.getSpanSizeLookup();

        final int row = spanSizeLookup.getSpanGroupIndex(position, spanCount);
        final int column = spanSizeLookup.getSpanIndex(position, spanCount);

        // The row of the last adapter item decides which row gets the bottom end margin; with 3
        // spans of size 1 and 7 items, item 6 is in row 2, so only row 2 gets it.
        final int lastRow = spanSizeLookup.getSpanGroupIndex(adapter.getItemCount() - 1, spanCount);

        if (column == 0) {
            outRect.left = horizontalSpec.start;
        } else {
            outRect.left = horizontalSpec.mid;
        }
        if (row == 0) {
            outRect.top = verticalSpec.start;
        } else {
            outRect.top = verticalSpec.mid;
        }
        // An item is in the last column when its span reaches the span count: with 3 spans, an
        // item at column 1 of size 2 ends at 3 and gets the end margin, while one of size 1 gets
        // mid.
        if ((column + spanSizeLookup.getSpanSize(position)) == spanCount) {
            outRect.right = horizontalSpec.end;
        } else {
            outRect.right = horizontalSpec.mid;
        }
        if (row == lastRow) {
            outRect.bottom = verticalSpec.end;
        } else {
            outRect.bottom = verticalSpec.mid;
        }
    }

    private void computeLinearPadding(LinearLayoutManager manager, View view, RecyclerView parent, Rect outRect) {
        final int position = parent.getChildAdapterPosition(view);
        final RecyclerView.Adapter adapter = parent.getAdapter();

        // In a linear list only the first and last adapter positions get the start and end margins
        // along the scroll axis; across it, every item gets start and end.
        final boolean firstElement = position == 0;
        final boolean lastElement = position == adapter.getItemCount()-1;

        if (manager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
            outRect.left = firstElement ? horizontalSpec.start : horizontalSpec.mid;
            outRect.top = verticalSpec.start;
            outRect.right = lastElement ? horizontalSpec.end : horizontalSpec.mid;
            outRect.bottom = verticalSpec.end;
        } else {
            outRect.left = horizontalSpec.start;
            outRect.top = firstElement ? verticalSpec.start : verticalSpec.mid;
            outRect.right = horizontalSpec.end;
            outRect.bottom = lastElement ? verticalSpec.end : verticalSpec.mid;
        }
    }
}
