/*
 * Publishes a base collection with overlay items inserted at requested positions, and records each
 * insert so it survives a base refresh. updateBase rebuilds from a new base by replaying the
 * inserts in order, insertOverlay records and applies one insert, and removeItem drops a published
 * item and, for an overlay, its record. Each change swaps in a fresh immutable list, which get,
 * size and iterator read.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OverlayList<T> implements Iterable<T> {

    private List<T> publishList = Collections.emptyList();
    private List<HistoryItem<T>> insertHistory = Collections.emptyList();

    public void updateBase(Collection<T> base) {
        final ArrayList<T> buildList = new ArrayList<>(base.size() + insertHistory.size());
        buildList.addAll(base);
        for (final HistoryItem<T> history : insertHistory) {
            // Stored positions are clamped to the current length, so an overlay requested at 5 on
            // a two-item base lands at 2; replaying in order means later inserts see earlier ones.
            final int position = Math.min(history.position, buildList.size());
            buildList.add(position, history.item);
        }
        this.publishList = ImmutableList.copyOf(buildList);
    }

    public void insertOverlay(int position, T overlay) {
        final HistoryItem<T> item = new HistoryItem(position, overlay);
        this.insertHistory = new ImmutableList.Builder<HistoryItem<T>>()
                .addAll(insertHistory)
                .add(item)
                .build();
        final int insertTarget = Math.min(position, publishList.size());
        final ArrayList<T> mutable = new ArrayList<>(publishList);
        mutable.add(insertTarget, overlay);
        this.publishList = ImmutableList.copyOf(mutable);
    }

    public void removeItem(int position) {
        final ArrayList<T> publishMutable = new ArrayList<>(publishList);
        // An out-of-range position throws here, before any field is replaced.
        final T removed = publishMutable.remove(position);
        this.publishList = ImmutableList.copyOf(publishMutable);

        final List<HistoryItem<T>> historyItemList = this.insertHistory;
        int historyIdx = -1;
        for (int i = historyItemList.size() - 1; i >= 0; --i) {
            final HistoryItem<T> historyItem = historyItemList.get(i);
            // Matching is by identity and starts from the newest record, so only the latest record
            // of a repeated object is dropped; removing a base item leaves history unchanged.
            if (historyItem.item == removed) {
                historyIdx = i;
                break;
            }
        }

        if (historyIdx >= 0) {
            final ArrayList<HistoryItem<T>> historyMutable = new ArrayList<>(insertHistory);
            historyMutable.remove(historyIdx);
            this.insertHistory = ImmutableList.copyOf(historyMutable);
        }
    }

    public T get(int position) {
        return publishList.get(position);
    }

    public int size() {
        return publishList.size();
    }

    @Override
    public Iterator<T> iterator() {
        return publishList.iterator();
    }

    private static class HistoryItem<I> {
        /**
         * The requested index, not adjusted after later inserts or removals.
         */
        public final int position;
        public final I item;

        public HistoryItem(int position, I item) {
            this.position = position;
            this.item = item;
        }
    }

}
