/*
 * Shows a two-column grid of gallery articles and opens the first interaction of a tapped article.
 * Setup pads the recycler view, installs a grid layout and item spacing, and creates a
 * MultiGalleryGridAdapter with this fragment as the opener. Each data refresh hands the whole
 * article list to that adapter. Taps arrive as articles through openGallery.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.SimpleItemDecoration;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;

import java.util.List;

import timber.log.Timber;

public class MultiGalleryFragment extends RefreshableSubcategoryBaseFragment<GridView> implements MultiGalleryGridAdapter.GalleryOpener {
    private static final String TAG = MultiGalleryFragment.class.getSimpleName();

    private static final int SPAN_COUNT = 2;

    private MultiGalleryGridAdapter mAdapter = null;

    public static MultiGalleryFragment newInstance(String catId, String subcatId) {
        MultiGalleryFragment f = new MultiGalleryFragment();
        Bundle args = SubcategoryContentBaseFragment.createArguments(catId, subcatId);
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getLoggingTag() {
        return TAG;
    }

    @Override
    public int getRefreshableViewLayoutId() {
        return R.layout.multi_gallery_grid_layout;
    }

    @Override
    public void setupRefreshableView(RecyclerView rv) {
        Resources res = getResources();
        // Both paddings come from the same dimension, so vertical and horizontal spacing are
        // equal.
        int vPad = (int) res.getDimension(R.dimen.gallery_layout_padding);
        int hPad = (int) res.getDimension(R.dimen.gallery_layout_padding);
        // Half of the horizontal gap; for example, a 16-pixel gap gives 8 pixels on each side of
        // the list.
        int sidePadding = hPad / 2;
        rv.setPadding(sidePadding, 0, sidePadding, 0);
        final Context context = getActivity();
        rv.setLayoutManager(new GridLayoutManager(context, SPAN_COUNT));
        rv.addItemDecoration(new SimpleItemDecoration(vPad, hPad));
        mAdapter = new MultiGalleryGridAdapter(this, SPAN_COUNT);
        rv.setAdapter(mAdapter);
    }

    @Override
    public void openGallery(Article article) {
        // A tap can arrive after detach; without an activity there is nothing to start.
        final Context context = getActivity();
        if (null == context) {
            return; //Nothing to do
        }
        Subcategory subcategory = getSubcategory();
        // The category is taken as the subcategory's parent, so a null subcategory here would
        // throw.
        Optional<Intent> oIntent = ArticleIntentFactory.getFirstInteractionIntent(context, subcategory.getParent(), subcategory, article);
        if (oIntent.isPresent()) {
            // Started from the fragment, not the context as GalleryGridFragment does.
            startActivity(oIntent.get());
        } else {
            Timber.d("No playable items on article");
        }
    }

    @Override
    public void updateRefreshableData(List<Article> data) {
        // Requires setupRefreshableView to have run first, since mAdapter is created there.
        mAdapter.swapArticles(data);
    }

    @Override
    protected SubcategoryType getSubcatType() {
        Subcategory subcat = getSubcategory();
        // Falls back to UNKNOWN when the subcategory cannot be resolved.
        return null != subcat ? getSubcategory().getSubcategoryType() : SubcategoryType.UNKNOWN;
    }
}
