package com.obdaro.android.mln.app.ui.stream.adapter.hookable;

import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;

/**
 * A HookableAdapter.AdapterHook that will implicitly tint the ViewHolder during the onBindViewHolder phase
 */
public class StreamTintHook extends HookableAdapter.AdapterHook.Base<RecyclerView.ViewHolder> {
    @ColorInt
    private int tint;

    /**
     * Creates a new StreamTintHook with the given color
     *
     * @param tint the color with which to tint the item views
     */
    public StreamTintHook(@ColorInt int tint) {
        this.tint = tint;
    }

    /**
     * Set the tint color associated with this StreamTintHook
     *
     * @param tint the tint color
     */
    public void setTint(@ColorInt int tint) {
        this.tint = tint;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof Tintable) {
            ((Tintable) holder).setTint(tint);
        }
    }

    /**
     * Used to set a new tint color on a view holder
     */
    public interface Tintable {
        /**
         * Set the new tint for this view holder
         *
         * @param tint the tint for this view holder
         */
        void setTint(@ColorInt int tint);
    }

}
