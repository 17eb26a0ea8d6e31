/*
 * Tells a GridLayoutManager how many columns each stream cell takes: a wide cell takes the full
 * column count and any other cell takes one. A list of wide flags mirrors the adapter's cells. An
 * observer registered on the adapter keeps that list in step, rebuilding it on change events and
 * inserting or removing flags on insert, remove and move events. Each update invalidates the span
 * index cache so the grid recomputes positions.
 */
package com.obdaro.android.mln.app.ui.stream.util;

import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class CellAdapterSpanLookup extends GridLayoutManager.SpanSizeLookup {

    @Nullable
    private StreamAdapter adapter;

    private final RecyclerView.AdapterDataObserver observer;

    /**
     * Holds one flag per adapter position, true when that cell is wide, so its indices must match
     * adapter positions.
     */
    private List<Boolean> wideSpans = new ArrayList<>();

    /**
     * Column count given to wide cells and to any position outside the flag list.
     */
    private int maxWidth;

    public CellAdapterSpanLookup(int maxWidth, StreamAdapter adapter) {
        this.maxWidth = maxWidth;
        observer = new CellDataObserver();
        setSpanIndexCacheEnabled(true);
        setAdapter(adapter);
    }

    /**
     * Detaches the previous adapter first so the observer is never left registered on it, then
     * rebuilds the flags from the new adapter.
     */
    public void setAdapter(@Nullable StreamAdapter adapter) {
        if (this.adapter != null) {
            clear();
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
            syncSpans();
        }
    }

    public void clear() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
            adapter = null;
        }
    }

    /**
     * Cached span indices depend on this width, so they must be invalidated when it changes.
     */
    public void setColumns(int maxWidth) {
        this.maxWidth = maxWidth;
        invalidateSpanIndexCache();
    }

    @Override
    public int getSpanSize(int position) {
        if (position >= 0 && position < wideSpans.size()) {
            // For example, with maxWidth 3 a wide cell returns 3 and a narrow cell returns 1.
            return wideSpans.get(position) ? maxWidth : 1;
        }

        // if an item doesn't exist in the span list then assume the strictest condition and return maxWidth instead of 0
        return maxWidth;
    }

    private void syncSpans() {
        Preconditions.checkNotNull(adapter, "syncSpans should always be called from the observer which requires us to hold reference to adapter");
        wideSpans.clear();
        int max = adapter.getItemCount();
        for (int i = 0; i < max; i++) {
            StreamAdapter.Cell cell = adapter.getCell(i);
            wideSpans.add(cell.isWide());
        }
        invalidateSpanIndexCache();
    }

    private void addSpans(int position, int count) {
        Preconditions.checkNotNull(adapter, "addSpans should only ever be called from the observer");
        for (int i = 0; i < count; i++) {
            int adapterIndex = position + i;
            StreamAdapter.Cell cell = adapter.getCell(adapterIndex);
            // The adapter already holds the new items, so for 2 cells inserted at 4 this reads
            // cells 4 and 5 and shifts the old flag at 4 up to 6.
            wideSpans.add(adapterIndex, cell.isWide());
        }
        invalidateSpanIndexCache();
    }

    private void removeSpans(int position, int count) {
        // each removal shifts the following spans down, so always remove at the range start
        for (int i = 0; i < count; i++) {
            wideSpans.remove(position);
        }
        invalidateSpanIndexCache();
    }

    /**
     * Change events may alter which cells are wide, so they rebuild every flag from the adapter.
     */
    private class CellDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            syncSpans();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            syncSpans();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);
            syncSpans();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            addSpans(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            removeSpans(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // remove the spans in their old position and insert them into their new position
            removeSpans(fromPosition, itemCount);
            // Reads the moved cells from the adapter at their new positions.
            addSpans(toPosition, itemCount);
        }
    }
}
