/*
 * Wraps an ArticleStreamItemView and passes items and click listeners straight to it;
 * StreamAdapter uses it for article rows and for one kind of ad row.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.view.View;

import com.obdaro.android.mln.categoryviewer.articlestream.ArticleStreamItemView;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;

public class StreamItemViewHolder extends ImpressionViewHolder {
    private ArticleStreamItemView streamView;

    public StreamItemViewHolder(ArticleStreamItemView view) {
        super(view);
        streamView = view;
    }

    /**
     * Fills the row from the given item.
     */
    public void setStreamItem(StreamItem item) {
        streamView.setItem(item);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        streamView.setOnClickListener(listener);
    }
}
