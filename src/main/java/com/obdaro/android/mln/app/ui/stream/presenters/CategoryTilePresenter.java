/*
 * Presents one category tile in a stream list. It keeps the tile's title, description, image,
 * width flag and target URI, either copied from CategoryTileData or passed in directly. Attaching
 * a view pushes all of these to the view at once. While a view is still held, launchNavigation
 * sends the target URI to it. Factory accepts only items whose wide flag matches its own mode.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.stream.adapter.ListPresenter;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.mlndata.uri.MlnUri;

import java.lang.ref.WeakReference;

public class CategoryTilePresenter implements ListPresenter<CategoryTilePresenter.TileView> {
    private final String title;
    private final String description;
    private final String imageUrl;
    private final boolean wide;
    private final MlnUri targetUri;
    /**
     * Held weakly so the presenter does not keep a view from being garbage collected; it starts
     * empty, so a launchNavigation call before any attach does nothing.
     */
    private WeakReference<TileView> viewRef = new WeakReference<>(null);

    public CategoryTilePresenter(String title, String description, String imageUrl, boolean wide, MlnUri targetUri) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.wide = wide;
        this.targetUri = targetUri;
    }

    public static CategoryTilePresenter fromData(CategoryTileData data) {
        return new CategoryTilePresenter(
                data.getTitle(),
                data.getDescription(),
                data.getImageUrl(),
                data.isWide(),
                data.getTargetUri()
        );
    }

    public void launchNavigation() {
        TileView view = viewRef.get();
        // Does nothing when no view is attached or the view has already been collected.
        if (view != null) view.navigateToCategory(targetUri);
    }

    @Override
    public void attachView(TileView tileView) {
        // Replaces any earlier view, then fills the new one immediately without waiting for start.
        viewRef = new WeakReference<>(tileView);
        tileView.setTitle(title);
        tileView.setImage(imageUrl);
        tileView.setWide(wide);
        tileView.setDescription(description);
    }

    @Override
    public void detach() {
        // Swapped for an empty reference instead of null, so viewRef.get() stays callable after
        // detach.
        viewRef = new WeakReference<>(null);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public Class<TileView> getViewType() {
        return TileView.class;
    }

    public interface TileView {
        void setImage(@Nullable String imageUrl);

        void setTitle(@Nullable String title);

        void setDescription(@Nullable String description);

        void setWide(boolean wide);

        void navigateToCategory(MlnUri targetUri);
    }

    public static class Factory implements StreamAdapter.PresenterFactory<CategoryTileData,
            CategoryTilePresenter.TileView, CategoryTilePresenter> {
        private final boolean wideMode;

        public Factory(boolean wideMode) {
            this.wideMode = wideMode;
        }

        @Override
        public boolean canCreate(CategoryTileData streamItemData) {
            // For example, Factory(true) accepts only wide tiles and Factory(false) only the
            // others.
            return streamItemData.isWide() == wideMode;
        }

        @Override
        public CategoryTilePresenter createPresenter(CategoryTileData streamItemData) {
            return fromData(streamItemData);
        }
    }
}
