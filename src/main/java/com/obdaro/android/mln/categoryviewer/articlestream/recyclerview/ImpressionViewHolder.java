/*
 * Base view holder that forwards a visibility event for its item view, together with category and
 * subcategory strings, to a listener held by weak reference. onVisible does nothing when no
 * listener was set or the listener has been collected.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class ImpressionViewHolder extends RecyclerView.ViewHolder {

    public interface OnVisibleListener {
        void onHolderVisible(View view, String category, String subcategory);
    }

    private final View view;
    private WeakReference<OnVisibleListener> wOnHolderVisibleListener = new WeakReference<>(null);

    public ImpressionViewHolder(final View view) {
        super(view);
        this.view = view;
    }

    /**
     * Only a weak reference is kept, so the caller must hold the listener elsewhere to keep it
     * working.
     */
    public void setVisibilityListener(OnVisibleListener listener) {
        wOnHolderVisibleListener = new WeakReference<>(listener);
    }

    public void onVisible(String category, String subcategory) {
        final OnVisibleListener listener = wOnHolderVisibleListener.get();
        if (listener != null) {
            listener.onHolderVisible(view, category, subcategory);
        }
    }

}
