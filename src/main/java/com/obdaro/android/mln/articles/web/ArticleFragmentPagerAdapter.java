/*
 * Feeds a pager with article pages and ad pages mixed between them. Each article is reduced to its
 * GUID, and the GUID list is handed to an InterstitialItemMixer together with the functions that
 * build native-article, Mln-ad and DFP-ad fragments. The mixer then answers count, item, id and
 * position queries. When the mixer reports a change, the refresh is posted to a handler. Ads are
 * first requested 500 ms after the pager first makes the starting position primary, and later
 * primary positions are passed to the mixer as the active one.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpArticleSwipeAd;
import com.obdaro.android.mln.app.ui.article.RecyclerArticlePageFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ArticleFragmentPagerAdapter extends ReorderableFragmentStatePagerAdapter implements InterstitialItemMixer.MixUpdateCallback {
    /**
     * Set once, when the pager first reports the start position as primary. Until then no position
     * is forwarded to the mixer.
     */
    private boolean mDoneGettingToStartPos = false;
    private InterstitialItemMixer<String> mMix;
    /**
     * new Handler() in the constructor binds to the looper of the thread that builds the adapter.
     */
    private Handler mHandler;
    private int mStartPosition;

    public ArticleFragmentPagerAdapter(final FragmentManager fragmentManager, Context context, Category category, Subcategory subcategory, List<Article> initialArticles, int startingPosition) {
        super(fragmentManager);

        final List<String> articleGuids = getGuidsForArticleList(initialArticles);

        Function<Object, Fragment> web = new Function<Object, Fragment>() {
            @Nullable
            @Override
            public Fragment apply(@Nullable Object input) {
                WebViewArticlePageFragment fragment = new WebViewArticlePageFragment();
                Bundle args = new Bundle();
                args.putString(WebViewArticlePageFragment.ARG_ARTICLE_ID, (String) input);
                fragment.setArguments(args);
                return fragment;
            }
        };

        // Function for async article content builders
        Function<Object, Fragment> nativeSwiper = new Function<Object, Fragment>() {
            @Override
            public Fragment apply(Object input) {
                // The cast holds because the mixer's base items are the article GUID strings.
                return RecyclerArticlePageFragment.create((String)input);
            }
        };

        // Function for ad swiper pages
        Function<MlnAd, Fragment> interAd = new Function<MlnAd, Fragment>() {
            @Nullable
            @Override
            public Fragment apply(@Nullable MlnAd input) {
                return MlnInterstitialAdFragment.newInstance(input);
            }
        };

        // Fun for the DFP ad swiper pages
        Function<NativeCustomTemplateAd, Fragment> dfpAd = new Function<NativeCustomTemplateAd, Fragment>() {
            @Override
            public Fragment apply(NativeCustomTemplateAd input) {
                Optional<NativeDfpArticleSwipeAd> articleSwipeAd = NativeDfpArticleSwipeAd.create(input);
                // Throws IllegalArgumentException when the template ad cannot be wrapped, so a DFP
                // page is never built without an ad.
                Preconditions.checkArgument(articleSwipeAd.isPresent(), "Must have valid article swipe ad");
                return DfpInterstitialAdFragment.newInstance(MobileLocalNews.getAdModule(), articleSwipeAd.orNull());
            }
        };

        // This adapter is passed in as the mixer's update callback, so onMixUpdated and
        // beforeMixUpdate are driven by the mixer.
        mMix = new InterstitialItemMixer<String>(context, category.getId(),
                category.getName(), subcategory.getId(), subcategory.getName(),
                articleGuids, this,
                nativeSwiper, interAd, dfpAd);
        mHandler = new Handler();
        mStartPosition = startingPosition;
        // This runs only after mMix is assigned, so any call it makes into the overridden getters
        // finds the mixer in place.
        super.init();
    }

    /**
     * Keeps the article order. An empty list gives an empty result, and Guava's builder throws
     * NullPointerException on a null GUID.
     */
    private List<String> getGuidsForArticleList(List<Article> articles) {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (Article article : articles) {
            builder.add(article.getGuid());
        }
        return builder.build();

    }

    @Override
    public void beforeMixUpdate() {
    }

    @Override
    public int getCount() {
        return mMix.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        return mMix.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mMix.getItemId(position);
    }

    /**
     * @return the index among the articles of the article at the pager position (ads in between don't count)
     */
    public int getArticleIndex(int position) {
        return mMix.getBaseItemPositionAt(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // Any other fragment type is reported as POSITION_NONE, so the pager destroys and rebuilds
        // it on the next data change.
        int result = PagerAdapter.POSITION_NONE;
        if (object instanceof RecyclerArticlePageFragment) {
            final String id = ((RecyclerArticlePageFragment) object).getArticleId();
            result = mMix.getItemPosition(id);

        }
        else if (object instanceof MlnInterstitialAdFragment) {
            MlnAd ad = ((MlnInterstitialAdFragment) object).getAd();
            result =  mMix.getItemPosition(ad);

        }
        else if (object instanceof DfpInterstitialAdFragment) {
            NativeDfpArticleSwipeAd adSwipe = ((DfpInterstitialAdFragment)object).getAd();
            // DFP pages are matched by the wrapped native ad, because that is the object the mixer
            // holds for them.
            NativeCustomTemplateAd ad = adSwipe.getNativeAd();
            result =  mMix.getItemPosition(ad);
        }
        return result;
    }

    @Override
    public void onMixUpdated() {
        // The work is deferred to the handler's thread instead of running inside the mixer's
        // callback. The on-deck ad is placed before notifying, so the pager re-queries a mix that
        // already includes it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMix.placeOnDeckAd();
                ArticleFragmentPagerAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (!mDoneGettingToStartPos) {
            // Example: with mStartPosition 3, primary reports for other positions are ignored.
            // Once 3 becomes primary it is made active, and requestAds runs 500 ms later via the
            // container.
            if (position == mStartPosition) {
                mDoneGettingToStartPos = true;
                mMix.setActivtePosition(position);
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMix.requestAds();
                    }
                }, 500);
            }
        }
        else if (position != mMix.getActivtePosition()) {
            mMix.setActivtePosition(position);
        }
    }

    public void swapArticles(List<Article> newArticles) {
        // Notifying after the swap makes the pager call getItemPosition for live fragments against
        // the new mix. Fragments whose items are gone get POSITION_NONE.
        mMix.swapItems(getGuidsForArticleList(newArticles));
        notifyDataSetChanged();
    }
}
