/*
 * Shows the images of a slideshow subcategory as a four-column grid and opens the tapped image in
 * an interaction screen. Each data refresh takes the first article of the list as the slideshow
 * and feeds its image media to GalleryGridAdapter. The article is kept in a field so that a later
 * tap, which reports only a position, can be resolved against the same article. The recycler view
 * must be set up before the first data update, because the update uses the adapter created during
 * setup.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.SimpleItemDecoration;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class GalleryGridFragment extends RefreshableSubcategoryBaseFragment<GridView> implements GalleryGridAdapter.MediaItemOpener {
    private static final String TAG = GalleryGridFragment.class.getSimpleName();
    /**
     * Shared by the layout manager and the adapter so that tile width matches the column width.
     */
    private static final int SPAN_COUNT = 4;
    /**
     * Written by each refresh and read by openItem; null until data arrives or when the article
     * list is empty.
     */
    private Article mSlideshowArticle = null;
    private GalleryGridAdapter mAdapter = null;

    public static GalleryGridFragment newInstance(String catId, String subcatId) {
        GalleryGridFragment f = new GalleryGridFragment();
        Bundle args = SubcategoryContentBaseFragment.createArguments(catId, subcatId);
        f.setArguments(args);
        return f;
    }

    private List<MediaItem> getItemsForArticleSet(List<Article> articles) {
        // Only the first article is shown; any further articles in the list are ignored.
        mSlideshowArticle = Iterables.getFirst(articles, null);
        // An empty article list yields an empty grid rather than a null list.
        return null == mSlideshowArticle ? ImmutableList.<MediaItem>of() :
                ImmutableList.copyOf(mSlideshowArticle.getMedia(MediaItem.MediaType.IMAGE));
    }

    @Override
    protected String getLoggingTag() {
        return TAG;
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.SLIDESHOW;
    }

    @Override
    public int getRefreshableViewLayoutId() {
        return R.layout.gallery_grid_layout;
    }

    @Override
    public void setupRefreshableView(RecyclerView rv) {
        final Context context = getActivity();
        final int padding = (int) getResources().getDimension(R.dimen.gallery_item_padding);

        rv.setLayoutManager(new GridLayoutManager(context, SPAN_COUNT));
        rv.addItemDecoration(new SimpleItemDecoration(padding, padding));
        // This fragment is the opener, so taps come back through openItem.
        mAdapter = new GalleryGridAdapter(this, SPAN_COUNT);
        rv.setAdapter(mAdapter);
    }

    @Override
    public void updateRefreshableData(List<Article> data) {
        // Relies on setupRefreshableView having already created mAdapter; the slideshow article is
        // replaced before the adapter is swapped.
        mAdapter.swapItems(getItemsForArticleSet(data));
    }

    @Override
    public void openItem(int itemPosition) {
        final Context context = getActivity();
        // A tap can arrive after detach, when there is no activity to start from.
        if (null == context) {
            return; //Nothing to do
        }
        Category category = getCategory();
        Subcategory subcategory = getSubcategory();
        // The position indexes the image media of mSlideshowArticle, matching the list built in
        // getItemsForArticleSet.
        Optional<Intent> oIntent = ArticleIntentFactory.getInteractionIntent(context, category, subcategory, mSlideshowArticle,
                MediaItem.MediaType.IMAGE, itemPosition);
        // When no intent is produced the tap is simply ignored.
        if (oIntent.isPresent()) {
            context.startActivity(oIntent.get());
        }
    }
}
