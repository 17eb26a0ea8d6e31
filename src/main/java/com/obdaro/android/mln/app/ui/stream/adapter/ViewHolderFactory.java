package com.obdaro.android.mln.app.ui.stream.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * A factory that generates ViewHolders of a known type
 *
 * @param <VH> the type of ViewHolder generated
 */
public interface ViewHolderFactory<VH extends RecyclerView.ViewHolder> {

    /**
     * Returns the type of view holder this factory will generate
     *
     * @return the view holder type
     */
    public Class<VH> getViewHolderType();

    /**
     * Generates a view holder
     *
     * @param parent the parent the view holder's view will be attached to
     * @return the new view holder
     */
    public VH createViewHolder(final ViewGroup parent);
}
