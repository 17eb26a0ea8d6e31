/*
 * Tracks whether a RecyclerView adapter holds zero items and tells a listener. It sends a report
 * only when the empty state flips, except for the forced report made in setAdapter. Both the
 * listener and the adapter are held through weak references, so the watcher keeps neither alive.
 * setAdapter moves the registration from any previous adapter to the new one, and every
 * data-change callback then funnels into checkEmpty.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class EmptyRecyclerViewWatcher extends RecyclerView.AdapterDataObserver {

    public interface OnEmptyStatusListener {
        void onEmpty(boolean isEmpty);
    }

    private WeakReference<OnEmptyStatusListener> wOnEmptyStatusListener = new WeakReference<>(null);
    private WeakReference<RecyclerView.Adapter> wAdapter = new WeakReference(null);

    private boolean isEmpty = true;

    public EmptyRecyclerViewWatcher(@NonNull OnEmptyStatusListener listener) {
        this.wOnEmptyStatusListener = new WeakReference(listener);
    }

    public void setAdapter(@NonNull final RecyclerView.Adapter adapter) {
        final RecyclerView.Adapter oldAdapter = wAdapter.get();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(this);
        }
        this.wAdapter = new WeakReference(adapter);
        adapter.registerAdapterDataObserver(this);
        checkEmpty(true);
    }

    /**
     * Example: with the last state empty, an insert that brings the count to 3 sends false, and a
     * further insert to 5 sends nothing. The stored state is updated even when no listener
     * remains.
     */
    private void checkEmpty(final boolean forceSend) {
        final RecyclerView.Adapter adapter = wAdapter.get();
        final boolean empty = (adapter.getItemCount() == 0);
        if (forceSend || empty != isEmpty) {
            // Notify appropriate listeners.
            final OnEmptyStatusListener listener = wOnEmptyStatusListener.get();
            if (listener != null) {
                listener.onEmpty(empty);
            }
        }
        isEmpty = empty;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        checkEmpty(false);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        checkEmpty(false);
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        checkEmpty(false);
    }

}
