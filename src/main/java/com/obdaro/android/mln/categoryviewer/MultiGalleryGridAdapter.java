/*
 * Shows articles as a RecyclerView grid of gallery tiles. swapArticles keeps only articles with an
 * image or multimedia, stores them as an immutable list and triggers a full rebind. Each new tile
 * is sized to one column's share of the parent width, and each bound holder receives the article
 * at its position along with the shared opener.
 */
package com.obdaro.android.mln.categoryviewer;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.obdaro.android.mln.gallery.MultiGalleryTileView;
import com.obdaro.android.mln.images.ImageTileView;
import com.obdaro.mlndata.content.Article;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class MultiGalleryGridAdapter extends RecyclerView.Adapter<MultiGalleryViewHolder> {
    private final int spanCount;

    public interface GalleryOpener {
        void openGallery(Article article);
    }

    private final GalleryOpener opener;
    /**
     * Starts empty, so the grid shows no items until the first swapArticles call.
     */
    private List<Article> articles = Collections.emptyList();

    public MultiGalleryGridAdapter(GalleryOpener opener, int columnCount) {
        this.opener = opener;
        this.spanCount = columnCount;
    }

    @Override
    public MultiGalleryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        MultiGalleryTileView mgtv = new MultiGalleryTileView(viewGroup.getContext());
        // For example, a parent width of 1080 with 3 columns gives 360 per tile.
        int availableWidth = Math.round(viewGroup.getWidth() / (float) spanCount);
        int availableHeight = ImageTileView.getApproxHeight(availableWidth);
        mgtv.setRequestableSize(availableWidth, availableHeight);
        return new MultiGalleryViewHolder(mgtv, opener);
    }

    @Override
    public void onBindViewHolder(MultiGalleryViewHolder galleryItemViewHolder, int i) {
        Article article = articles.get(i);
        galleryItemViewHolder.setArticle(article);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    public void swapArticles(List<Article> newArticles) {
        ImmutableList.Builder<Article> builder = new ImmutableList.Builder<>();
        for (Article candiate : newArticles) {
            if (candiate.hasImage() || candiate.hasMultimedia()) {
                builder.add(candiate);
            } else {
                Timber.d("Refusing to add article with no image or multimedia.  Article Guid " + candiate.getGuid());
            }
        }

        articles = builder.build();
        // The whole list is replaced, so every position is refreshed.
        notifyDataSetChanged();
    }
}
