/*
 * Holder typed to FacebookStreamItemView, so setStreamItem and setOnClickListener forward straight
 * to the view; visibility listening comes from ImpressionViewHolder.
 */
package com.obdaro.android.mln.ads.streamads;

import android.view.View;

import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.ImpressionViewHolder;

public class FacebookItemViewHolder extends ImpressionViewHolder {
    private FacebookStreamItemView streamView;

    public FacebookItemViewHolder(FacebookStreamItemView streamItem) {
        super(streamItem);
        streamView = streamItem;
    }

    public void setStreamItem(FacebookAdSupplier.FacebookStreamItem item){
        streamView.setItem(item);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        streamView.setOnClickListener(listener);
    }
}
