/*
 * Supplies square image tiles for a fixed-column gallery grid. The list of media items is replaced
 * as a whole through swapItems. Each tile is sized from the parent's measured width divided by the
 * column count. Clicks are routed through the view holder to a MediaItemOpener by adapter
 * position.
 */
package com.obdaro.android.mln.categoryviewer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class GalleryGridAdapter extends RecyclerView.Adapter<GalleryItemViewHolder> {
    /**
     * Receives the adapter position of a tapped tile; implementers map it back to the same item
     * list.
     */
    public interface MediaItemOpener {
        void openItem(int position);
    }

    private final MediaItemOpener opener;
    /**
     * Must equal the grid's column count, or the tiles will not fill a row exactly.
     */
    private final int spanCount;
    private List<MediaItem> items = Collections.emptyList();

    public GalleryGridAdapter(MediaItemOpener opener, int columnCount) {
        this.opener = opener;
        this.spanCount = columnCount;
    }

    public void swapItems(List<MediaItem> items) {
        // Copied so later changes to the caller's list cannot desynchronise getItemCount from the
        // rows on screen; the whole grid is then rebound.
        this.items = ImmutableList.copyOf(items);
        notifyDataSetChanged();
    }

    @Override
    public GalleryItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        ImageView iv = (ImageView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gallery_grid_item_layout, viewGroup, false);
        // Integer division: a 1080-pixel-wide parent with 4 columns gives 270-pixel squares, and
        // any remainder pixels are dropped.
        int twelfthOfWidth = (int) ((viewGroup.getMeasuredWidth() / this.spanCount));
        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        lp.width = twelfthOfWidth;
        lp.height = twelfthOfWidth;
        iv.setLayoutParams(lp);
        return new GalleryItemViewHolder(iv, opener);
    }

    @Override
    public void onBindViewHolder(GalleryItemViewHolder galleryItemViewHolder, int i) {
        MediaItem item = items.get(i);
        MediaEntry entry = item.getEntry();
        // Items without an entry get no image request, so a recycled holder keeps its previous
        // image.
        if (null != entry) {
            galleryItemViewHolder.loadImage(entry.getUrl());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
