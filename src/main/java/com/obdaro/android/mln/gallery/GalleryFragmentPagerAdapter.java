/*
 * Feeds a ViewPager with a mixed run of gallery image pages and interstitial ad pages, all built
 * and ordered by an InterstitialItemMixer. The constructor gives the mixer three binder functions
 * that turn a media item, an MlnAd or a native DFP ad into its page fragment. Count, items, ids
 * and positions are then answered by the mixer. When the mixer reports a new mix, the adapter
 * places the on-deck ad and refreshes the pager on the handler's thread. Ads are first requested
 * half a second after the pager shows the requested start page, and later page changes move the
 * mixer's active position.
 */
package com.obdaro.android.mln.gallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpArticleSwipeAd;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.android.mln.articles.web.DfpInterstitialAdFragment;
import com.obdaro.android.mln.articles.web.MlnInterstitialAdFragment;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

import timber.log.Timber;

public class GalleryFragmentPagerAdapter extends ReorderableFragmentStatePagerAdapter
        implements InterstitialItemMixer.MixUpdateCallback{

    /**
     * Holds the page content; getItem, getItemId, getItemPosition, getCount and setPrimaryItem all
     * delegate to it.
     */
    private InterstitialItemMixer<MediaItem> mMix;
    /**
     * Created in the constructor, so it posts onto the looper of the thread that built the
     * adapter.
     */
    private Handler mHandler;
    /**
     * Stays false until the pager first makes mStartPosition the primary page; until then,
     * primary-page changes neither request ads nor update the mixer's active position.
     */
    private boolean mDoneGettingToStartPos = false;
    private int mStartPosition;

    public GalleryFragmentPagerAdapter(FragmentManager fm, Context context,
                                       Category mlnCategory,
                                       Subcategory mlnSubcategory,
                                       List<MediaItem> mediaItems,
                                       int startPosition) {
        super(fm);
        // Builds the page for a content item. The cast expects the mixer to pass MediaItem objects
        // here, and the item reaches ImageGalleryFragment through its arguments bundle under
        // ARG_MEDIA_ITEM.
        final Function<Object, Fragment> articleFragmentBinder = new Function<Object, Fragment>() {
            @Nullable
            @Override
            public Fragment apply(@Nullable Object input) {
                ImageGalleryFragment fragment = new ImageGalleryFragment();

                Bundle args = new Bundle();
                args.putSerializable(ImageGalleryFragment.ARG_MEDIA_ITEM, (MediaItem) input);
                fragment.setArguments(args);
                return fragment;
            }
        };
        final Function<MlnAd, Fragment> mlnAdFragmentBinder = new Function<MlnAd, Fragment>() {
            @Nullable
            @Override
            public Fragment apply(@Nullable MlnAd input) {
                final MlnAd ad = input;
                return MlnInterstitialAdFragment.newInstance(ad);
            }
        };
        // Wraps the raw native ad. If create yields an absent value, checkArgument throws
        // IllegalArgumentException instead of building a page without an ad.
        final Function<NativeCustomTemplateAd, Fragment> dfpAdFragmentBinder = new Function<NativeCustomTemplateAd, Fragment>() {
            @Override
            public Fragment apply(NativeCustomTemplateAd input) {
                Optional<NativeDfpArticleSwipeAd> ad = NativeDfpArticleSwipeAd.create(input);
                Preconditions.checkArgument(ad.isPresent(), "Must have valid article swipe ad");
                return DfpInterstitialAdFragment.newInstance(MobileLocalNews.getAdModule(),ad.orNull() );
            }
        };

        // The adapter passes itself as the update callback, which routes mix changes to
        // beforeMixUpdate and onMixUpdated below.
        mMix = new InterstitialItemMixer<>(context,
                mlnCategory.getId(),
                mlnCategory.getName(),
                mlnSubcategory.getId(),
                mlnSubcategory.getName(),
                mediaItems,
                this,
                articleFragmentBinder,
                mlnAdFragmentBinder,
                dfpAdFragmentBinder
        );
        mHandler = new Handler();
        mStartPosition = startPosition;
        super.init();
    }

    @Override
    public void beforeMixUpdate() {

    }

    @Override
    public void onMixUpdated() {
        // Posting moves the ad placement and notifyDataSetChanged onto the handler's thread rather
        // than running them inside the callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMix.placeOnDeckAd();
                notifyDataSetChanged();
            }
        });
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
     * Tells the pager where an existing page now sits by looking up the item that each known
     * fragment type carries. Any other fragment type keeps POSITION_NONE, and the pager then
     * removes that page.
     */
    @Override
    public int getItemPosition(Object object) {
        int result = POSITION_NONE;
        if (object instanceof ImageGalleryFragment){
            final ImageGalleryFragment imageGalleryFragment =
                    (ImageGalleryFragment) object;
            final MediaItem mediaItem = imageGalleryFragment.getMediaItem();
            result = mMix.getItemPosition(mediaItem);
        } else if (object instanceof MlnInterstitialAdFragment){
            final MlnInterstitialAdFragment mlnAdFragment =
                    (MlnInterstitialAdFragment)object;
            final MlnAd mlnAd = mlnAdFragment.getAd();
            result = mMix.getItemPosition(mlnAd);
        } else if (object instanceof DfpInterstitialAdFragment){
            final DfpInterstitialAdFragment dfpAdFragment =
                    (DfpInterstitialAdFragment)object;
            final NativeDfpArticleSwipeAd dfpAd = dfpAdFragment.getAd();
            // DFP pages are matched by the wrapped NativeCustomTemplateAd, the same object type
            // that the DFP binder receives.
            final NativeCustomTemplateAd nativeAd = dfpAd.getNativeAd();
            result = mMix.getItemPosition(nativeAd);
        }
        Timber.i("gallery getItem is %s for %s ",result,object);
        return result;
    }

    @Override
    public int getCount() {
        return mMix.getCount();
    }
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Other pages may become primary first. Only when the primary position equals
        // mStartPosition does the adapter mark it active and schedule requestAds, once, 500 ms
        // later on the container's queue. For example, with a start position of 3, calls for 0 and
        // 1 are ignored and the call for 3 flips the flag.
        if(!mDoneGettingToStartPos) {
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
        } else if(position!=mMix.getActivtePosition()){
            // After the start page, each change of primary page is forwarded, and repeats of the
            // already active position are skipped.
            mMix.setActivtePosition(position);
        }
    }
}
