/*
 * Shows a subcategory's articles as a vertical RecyclerView list and mixes ads into it while the
 * user scrolls. setupRefreshableView builds the StreamAdapter and wraps it in a
 * StreamScrollingAdManager that listens to scroll events. It also builds the ad supplier chain.
 * updateRefreshableData later fills the adapter with articles converted to stream items. When the
 * manager reports that no ad is visible, requestAd runs the supplier chain on the application
 * executor and hands any ad back to the handler's thread, where the manager picks a position and
 * places it. For category type 5 the fragment also adds an overflow menu item that opens the
 * settings screen.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import com.google.common.util.concurrent.MoreExecutors;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdInjectable;
import com.obdaro.android.mln.ads.streamads.FacebookAdSupplier;
import com.obdaro.android.mln.ads.streamads.LimitingProxyAdSupplier;
import com.obdaro.android.mln.ads.streamads.MlnAdSupplier;
import com.obdaro.android.mln.ads.streamads.OrderedMultiAdSupplier;
import com.obdaro.android.mln.ads.streamads.ShutoffAdSupplier;
import com.obdaro.android.mln.ads.streamads.StreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.StreamScrollingAdManager;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.ui.weather.selector.DividerDecoration;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.StreamAdapter;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * {@link android.support.v4.app.Fragment} that displays an article stream
 */
public class SubcategoryArticleStreamFragment
        extends RefreshableSubcategoryBaseFragment<GridView>
        implements AdapterView.OnItemClickListener, StreamScrollingAdManager.VisibleAdObserver {

    private static final String TAG = SubcategoryArticleStreamFragment.class.getSimpleName();

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it.
     * requestAd uses it to move ad placement off the executor thread that finished the ad request.
     */
    @NonNull
    private Handler mHandler = new Handler();
    @Nullable
    private StreamAdapter mAdapter = null;

    /**
     * Built lazily by createAdSuppliers and cleared in setupRefreshableView; it is null until one
     * of them runs.
     */
    private OrderedMultiAdSupplier mAdGenerator;

    private StreamScrollingAdManager mAdMgr;
    private WeakReference<RecyclerView> mView;
    private String notificationMenuString;

    /**
     * Called by the ad manager when no ad is on screen; each call starts one more ad request.
     */
    @Override
    public void onNoAdsVisible() {
        requestAd();
    }

    /**
     * Stores the ids as fragment arguments through the base class helper, so they are kept when
     * the framework recreates the fragment.
     */
    public static SubcategoryArticleStreamFragment newInstance(String catId, String subcatId) {
        SubcategoryArticleStreamFragment articleStreamFragment = new SubcategoryArticleStreamFragment();
        articleStreamFragment.setArguments(SubcategoryContentBaseFragment.createArguments(catId, subcatId));
        return articleStreamFragment;
    }

    /**
     * Only category type 5 gets an options menu, which is the same test getEmptyContentMessage
     * uses for its notifications message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationMenuString = getResources().getString(R.string.notification_settings_menu);
        // notifications category
        if (getCategory().getType() == 5) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // setShowAsAction(0) keeps the item in the overflow menu
        menu.add(notificationMenuString).setShowAsAction(0);
    }

    /**
     * The menu item was added without an id, so it is matched by its title text. When the activity
     * is gone or another item was chosen, the base class gets the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (notificationMenuString.equals(item.getTitle())) {
            final Context context = getActivity();
            if (context != null) {
                final Intent intent = SettingsActivity.getLaunchIntent(context, true);
                context.startActivity(intent);
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Type 5 categories show the no-notifications text, while a missing category falls back to the
     * base message.
     */
    @Override
    public String getEmptyContentMessage() {
        final Category category = getCategory();
        final String msg;
        if (category != null && category.getType() == 5) {
            msg = getString(R.string.no_notifications_available_message);
        } else {
            msg = super.getEmptyContentMessage();
        }
        return msg;
    }

    @Override
    @NonNull
    protected String getLoggingTag() {
        return TAG;
    }

    @Override
    @LayoutRes
    public int getRefreshableViewLayoutId() {
        return R.layout.categoryviewer_article_stream_r_layout;
    }

    /**
     * Runs only when no chain exists, so repeated ad requests reuse the same suppliers. Both
     * limits come from settings and become 0 when the setting yields no value. The wrapping order
     * differs between the two sources: the first source is limited and then wrapped in the fail
     * shutoff, while the Facebook source is wrapped in the shutoff first and then limited. The
     * list is passed in order: first source, then backfill.
     */
    private void createAdSuppliers() {
        if (mAdGenerator == null) {
            SettingRetriever settings = MobileLocalNews.getSettingRetriever();
            //MLN ad provider based on adagogo
            StreamAdSupplier adagogoGen = new MlnAdSupplier(getActivity(), this, getApplicationExecutor());
            int adagogoLimit = settings.getSettingForKey("ARTICLE_STREAM_ADAGOGO_LIMIT", RxDataUtils.STRING_AS_INTEGER).or(0);
            int backfillLimit = settings.getSettingForKey("ARTICLE_STREAM_BACKFILL_LIMIT", RxDataUtils.STRING_AS_INTEGER).or(0);
            //limit ad source to the configured number of ads
            adagogoGen = ShutoffAdSupplier.shutoffOnFail(LimitingProxyAdSupplier.limitSupplier(adagogoGen, adagogoLimit));

            //Facebook third party provider
            String placementId = MobileLocalNews.getSettingRetriever().getSettingForKey("FACEBOOK_PLACEMENT_ID").orNull();
            StreamAdSupplier facebookGen = new FacebookAdSupplier(getActivity(), placementId);
            StreamAdSupplier backfill = LimitingProxyAdSupplier.limitSupplier(ShutoffAdSupplier.shutoffOnFail(facebookGen), backfillLimit);

            //Configuring ad suppliers, load order and limit
            ImmutableList<StreamAdSupplier> adSuppliers = ImmutableList.of(adagogoGen, backfill);
            mAdGenerator = new OrderedMultiAdSupplier(adSuppliers);
        }
    }

    /**
     * Does nothing unless article-list ads are enabled. The chain's get runs as a callable on the
     * application executor. The callback uses the direct executor, so it runs on whichever thread
     * completes the future.
     */
    private void requestAd() {
        if (getAdNetworkFillOption().enableArticleListAds()) {
            createAdSuppliers();

            //Callable to generate ad
            AdGeneratorCallable callable = new AdGeneratorCallable(mAdGenerator);
            ListenableFuture<Optional<AdInjectable.Injector>> items = getApplicationExecutor().submit(callable);
            //Callback and post ad on stream
            Futures.addCallback(items, new FutureCallback<Optional<AdInjectable.Injector>>() {
                @Override
                public void onSuccess(final Optional<AdInjectable.Injector> result) {
                    // An empty result means no supplier produced an ad, and nothing is placed.
                    if (result.isPresent()) {
                        // Placement is posted to the handler rather than run on the executor
                        // thread that completed the future.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // mAdapter and mAdMgr are assigned together in
                                // setupRefreshableView, so this check also guards mAdMgr. An ad
                                // that arrives before setup is dropped.
                                if (mAdapter != null) {
                                    // When the manager suggests no position, the fetched ad is
                                    // discarded.
                                    final Optional<Integer> adPos = mAdMgr.getSuggestedAdPosition();
                                    if (adPos.isPresent()) {
                                        Timber.d("placing ad @%s", adPos);
                                        mAdMgr.placeAd(adPos.get(), result.get());
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Failures are only logged; the next onNoAdsVisible call starts a new request.
                    Timber.d("onFailure");
                }
            }, MoreExecutors.directExecutor());
        }
    }

    /**
     * Must run before updateRefreshableData and before any posted ad placement can reach the
     * adapter.
     */
    @Override
    public void setupRefreshableView(RecyclerView view) {
        // save references
        mView = new WeakReference<>(view);
        final Context context = getActivity();
        // setup recyclerview layout manager
        view.setLayoutManager(new LinearLayoutManager(context));
        //disable fade edge
        view.setVerticalFadingEdgeEnabled(false);
        //build adapter
        mAdapter = new StreamAdapter(getCategoryId(), getSubcategoryId());
        view.setAdapter(mAdapter);
        // build ad manager and notify of visibility
        mAdMgr = new StreamScrollingAdManager(mAdapter, this);
        // setUserVisibleHint skips the manager while it does not exist, so the current visibility
        // is pushed here once it is built.
        this.mAdMgr.changeVisibility(isVisibleToUser());
        // attach ad manager to stream scroll event
        view.addOnScrollListener(mAdMgr);
        //add dividers
        final Resources resources = getResources();
        Drawable divider = ResourcesCompat.getDrawable(resources, R.drawable.stream_divider, null);
        int dividerHeight = (int) resources.getDimension(R.dimen.stream_divider_height);
        view.addItemDecoration(new DividerDecoration(dividerHeight, divider));
        //Initialize ad suppliers
        mAdGenerator = null;
        // Clearing the field forces a fresh chain each time the view is rebuilt, so the suppliers
        // get the current activity instead of the one from an earlier setup.
        createAdSuppliers();
    }

    /**
     * Relies on mAdapter from setupRefreshableView. The articles are converted with the current
     * activity and ids before being handed to the adapter.
     */
    @Override
    public void updateRefreshableData(final List<Article> data) {
        final List<ArticleStreamItem> streamItems = ArticleStreamItem.convertArticles(getActivity(), data, getCategoryId(), getSubcategoryId());
        mAdapter.updateArticles(streamItems);
    }

    /**
     * Only StreamItem entries react to clicks, and they receive the category, subcategory and
     * position. Other items are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Object target = parent.getItemAtPosition(position);
        if (target instanceof StreamItem) {
            ((StreamItem) target).onClicked(view, getCategoryId(), getSubcategoryId(), position);
        }
    }

    /**
     * Falls back to UNKNOWN when the subcategory is null, so the return is never null.
     */
    @Override
    @NonNull
    protected SubcategoryType getSubcatType() {
        final Subcategory subcat = getSubcategory();
        return (subcat != null) ? subcat.getSubcategoryType() : SubcategoryType.UNKNOWN;
    }

    /**
     * Static, so it keeps no reference to the fragment while it waits on the executor. It only
     * calls get on the supplier chain it was given.
     */
    public static class AdGeneratorCallable implements Callable<Optional<AdInjectable.Injector>> {
        private OrderedMultiAdSupplier adGenerator;

        public AdGeneratorCallable(OrderedMultiAdSupplier generator) {
            // A null chain fails here with NullPointerException on the calling thread, rather than
            // later on the executor.
            Preconditions.checkNotNull(generator);
            this.adGenerator = generator;
        }

        @Override
        public Optional<AdInjectable.Injector> call() throws Exception {
            return adGenerator.get();
        }
    }

    /**
     * The hint can arrive before setupRefreshableView. The manager is updated only once it and the
     * view exist, and setupRefreshableView catches up with the current value.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mAdMgr != null && mView.get() != null) {
            mAdMgr.changeVisibility(isVisibleToUser);
        }
    }


}
