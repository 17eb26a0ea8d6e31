/*
 * Binds an article to a gallery tile view and passes the bound article to the opener when the tile
 * is tapped.
 */
package com.obdaro.android.mln.categoryviewer;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdaro.android.mln.gallery.MultiGalleryTileView;
import com.obdaro.mlndata.content.Article;

public class MultiGalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final MultiGalleryTileView tileView;
    private final MultiGalleryGridAdapter.GalleryOpener opener;
    private Article data;

    public MultiGalleryViewHolder(MultiGalleryTileView tileView, MultiGalleryGridAdapter.GalleryOpener opener) {
        super(tileView);
        this.opener = opener;
        this.tileView = tileView;
        this.tileView.setOnClickListener(this);
    }

    public void setArticle(Article article) {
        // Articles are compared by GUID, so rebinding the same article skips updating the tile
        // even if it is a different object.
        if (null == data || !data.getGuid().equals(article.getGuid())) {
            tileView.setArticle(article);
            data = article;
        }
    }

    @Override
    public void onClick(View v) {
        // A tap before any article is bound does nothing.
        if (null != data) {
            opener.openGallery(data);
        }
    }
}
