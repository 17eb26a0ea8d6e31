/*
 * Keeps a category list and a navigation target URI, and when a view is attached shows it the
 * category and subcategory the URI selects, or reports which one was not found. attachView,
 * setCategories and setNavigation each store their input and rerun configureView, so the view is
 * configured whichever of them arrives last; updateTargetUri only stores. The view is held weakly,
 * so once it is gone or detached configureView just logs.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class ViewCategoryNavPresenter {

    /**
     * Starts empty so get() returns null until attachView runs.
     */
    private WeakReference<CategoryView> viewRef = new WeakReference<>(null);
    private ImmutableList<Category> categories = ImmutableList.of();
    private Optional<MlnUri> targetUri = Optional.absent();

    public void attachView(CategoryView view) {
        viewRef = new WeakReference<>(view);
        configureView();
    }

    public void detachView() {
        viewRef.clear();
    }

    /**
     * An empty list here makes the next configureView load the categories from the content
     * retriever instead.
     */
    public void setCategories(List<Category> categories) {
        this.categories = ImmutableList.copyOf(categories);
        configureView();
    }

    public void setNavigation(MlnUri navigationUri) {
        targetUri = Optional.fromNullable(navigationUri);
        configureView();
    }

    /**
     * Unlike setNavigation this does not call configureView, so the view keeps its current
     * selection until the next attach, category or navigation update.
     */
    public void updateTargetUri(MlnUri targetUri) {
        this.targetUri = Optional.fromNullable(targetUri);
    }

    private void configureView() {
        CategoryView view = viewRef.get();
        // The fallback load runs before the view check, so categories are filled even when no view
        // is attached.
        if (categories.isEmpty()) {
            categories = ImmutableList.copyOf(
                    MobileLocalNews.getContentRetriever().getCategories());
        }

        if (view == null) {
            Timber.d("configureView called when no view was attached");
        } else if (targetUri.isPresent()) {
            MlnUri uri = targetUri.get();
            Timber.d("configuring view with uri %s", uri);
            setViewConfiguration(view, uri);
        } else {
            Timber.d("configureView called with viewAttached but no navigable uri");
        }
    }

    /**
     * The subcategory is searched only inside a found category, and the view gets exactly one of
     * its three callbacks.
     */
    private void setViewConfiguration(CategoryView view, MlnUri uri) {
        Optional<Category> selectedCategory = resolveCategory(uri);
        Optional<Subcategory> selectedSubcategory = Optional.absent();

        if (selectedCategory.isPresent()) {
            selectedSubcategory = resolveSubcategory(selectedCategory.get(), uri);
        }

        if (!selectedCategory.isPresent()) {
            view.onCategoryNotFound(uri);
        } else if (!selectedSubcategory.isPresent()) {
            view.onSubcategoryNotFound(uri);
        } else {
            view.configureForCategory(selectedCategory.get(), selectedSubcategory.get());
        }

    }

    private Optional<Category> resolveCategory(MlnUri uri) {
        return Iterables.tryFind(categories, RxDataUtils.filterAsPredicate(uri.getCategoryFilter()));
    }

    /**
     * Without a subcategory in the URI the category's first subcategory is chosen; a category with
     * no subcategories yields absent, which leads to onSubcategoryNotFound.
     */
    private Optional<Subcategory> resolveSubcategory(Category category, MlnUri uri) {
        Optional<Subcategory> selectedSub;
        ImmutableList<Subcategory> subcats = ImmutableList.copyOf(category.getSubcategories());
        if (uri.hasSubcategory()) {
            selectedSub = Iterables.tryFind(subcats,
                    RxDataUtils.filterAsPredicate(uri.getSubcategoryFilter()));
        } else {
            selectedSub = Optional.fromNullable(Iterables.getFirst(subcats, null));
        }
        return selectedSub;
    }

    public interface CategoryView {

        void configureForCategory(Category category, Subcategory subcategory);

        void onSubcategoryNotFound(MlnUri uri);

        void onCategoryNotFound(MlnUri uri);
    }

}
