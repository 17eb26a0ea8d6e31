/*
 * Tracks which rows of a RecyclerView are on screen, suggests where the next ad goes, records a
 * range around placed ads, and tells a weakly held observer when ads scroll out of view.
 * onScrolled refreshes the visible range and item count, placeAd widens the exclusion range, and
 * changeVisibility gates notification on the host being shown. After one notification, the next
 * needs a newly placed ad.
 */
package com.obdaro.android.mln.ads.streamads;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamAdapter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class StreamScrollingAdManager extends RecyclerView.OnScrollListener {

    private final StreamAdapter adapter;
    private final WeakReference<VisibleAdObserver> wObserver;
    /**
     * Stays -1 until the visible range first changes; no notification happens while it is not
     * positive.
     */
    private int mLastCheckedTotal = -1;
    private boolean mShouldNotify = true;
    private boolean mVisible = false;
    /**
     * Null until the first ad; then one range spanning every placed ad plus a row on each side, so
     * rows between ads count as excluded too.
     */
    private Range<Integer> adExclusionRange = null;
    /**
     * Starts at [-1,-1] so the first scroll that shows rows always counts as a change.
     */
    private Range<Integer> partialVisiblityRange = Range.closed(-1, -1);

    public StreamScrollingAdManager(StreamAdapter adapter, VisibleAdObserver observer) {
        this.adapter = adapter;
        this.wObserver = new WeakReference<VisibleAdObserver>(observer);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutManager = getLinearLayoutManager(recyclerView);
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        // Reacts only when the visible row window moves, not on every scrolled pixel.
        if (first != partialVisiblityRange.lowerEndpoint() || last != partialVisiblityRange.upperEndpoint()) {
            partialVisiblityRange = Range.closed(first, last);
            mLastCheckedTotal = adapter.getItemCount();
            checkAdVisibility();
        }
    }

    public boolean placeAd(int position, AdInjectable.Injector ad) {
        boolean placed = false;
        if (adapter.isAd(position)) {
            Timber.w("placeAd called for a position that already contains an ad");
        } else {
            // Example: position 5 of 20 items gives [4,6]; spanned with an earlier [1,3] it
            // becomes [1,6].
            int lowerBound = Math.max(0, position - 1);
            int upperBound = Math.min(adapter.getItemCount(), position + 1);
            Range addRange = Range.closed(lowerBound, upperBound);
            if (adExclusionRange != null) {
                addRange = adExclusionRange.span(addRange);
            }
            adExclusionRange = addRange;
            ad.injectAd(position, adapter);
            mShouldNotify = true;
            Timber.d("placed:%d, visibleRange:%s, exclusion:%s", position, partialVisiblityRange, adExclusionRange);
            placed = true;
        }
        return placed;
    }

    public Optional<Integer> getSuggestedAdPosition() {
        int index = 0;
        // Suggests row 1 while the top row is visible, otherwise the row below the last visible
        // one, then skips past the exclusion range. Example: visible [3,7], exclusion [7,9]: 8
        // falls inside, so 10 is suggested.
        if (partialVisiblityRange.lowerEndpoint() == 0) {
            index = 1;
        } else {
            int upperEndpoint = partialVisiblityRange.upperEndpoint();
            index = upperEndpoint + 1;
        }
        if (adExclusionRange != null && adExclusionRange.contains(index)) {
            index = adExclusionRange.upperEndpoint() + 1;
        }
        Timber.d("index:%d, visibleRange:%s, exculsion:%s", index, partialVisiblityRange, adExclusionRange);
        // An index equal to the item count is still accepted; anything larger yields absent.
        return index >= 0 && index <= adapter.getItemCount() ? Optional.of(Integer.valueOf(index)) : Optional.<Integer>absent();
    }

    private void checkAdVisibility() {
        Timber.d("visibleRange:%s, exclusion:%s", partialVisiblityRange, adExclusionRange);
        // Ads count as visible while the top visible row is above the exclusion range's upper end.
        boolean visible = adExclusionRange != null && (partialVisiblityRange.lowerEndpoint() < adExclusionRange.upperEndpoint());
        // Fires only when the shown host with data goes from ads visible to none, and only until
        // placeAd sets mShouldNotify again.
        if (mLastCheckedTotal > 0 && mVisible && !visible && mShouldNotify) {
            VisibleAdObserver observer = this.wObserver.get();
            if (observer != null) {
                Timber.d("Notifying no ads visible!");
                observer.onNoAdsVisible();
            }
            mShouldNotify = false;
        }
    }

    public interface VisibleAdObserver {
        void onNoAdsVisible();
    }

    private LinearLayoutManager getLinearLayoutManager(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // First and last visible positions need a LinearLayoutManager; anything else throws
        // IllegalStateException.
        Preconditions.checkState(layoutManager != null && layoutManager instanceof LinearLayoutManager, "StreamScrollingAdManager requires RecyclerView to use a LinearLayoutManager");
        return (LinearLayoutManager) layoutManager;
    }

    /**
     * Becoming visible re-runs the check, but only after a scroll has recorded a positive item
     * count.
     */
    public void changeVisibility(boolean visible) {
        if (visible != mVisible) {
            mVisible = visible;
            if (mVisible) {
                if (mLastCheckedTotal > 0) {
                    checkAdVisibility();
                }
            }
        }
    }
}
