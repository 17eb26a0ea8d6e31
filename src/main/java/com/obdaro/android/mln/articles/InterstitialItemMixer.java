/*
 * Interleaves ads into a pager's list of items by keeping an immutable copy of the base items and
 * a mutable mix, which starts as the same items and is read through getCount, getItem, getItemId
 * and getItemPosition. requestAds fetches one ad, either as a Google native template ad on the io
 * scheduler or as an MlnAd through a callable that reports back via onAdsReceived. Each received
 * ad goes through prepAd, which makes it the on-deck ad and notifies the weakly held callback.
 * placeOnDeckAd then inserts it after the active position, and getItem clears the on-deck slot
 * once it builds that ad's fragment. swapItems rebuilds both lists from new items and re-announces
 * any pending ad.
 */
package com.obdaro.android.mln.articles;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdRequestCallable;
import com.obdaro.android.mln.ads.adagogo.MlnAdRequestCallback;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.interactor.utils.GoogleNativeAdRequestUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Mixes ads in between a list of base items ({@link Article}s and the like). This class tries to look similar to the
 * {@link android.support.v4.app.FragmentStatePagerAdapter} and it is to be used similarly.
 */
public class InterstitialItemMixer<T> implements AdAdvisor, MlnAdRequestCallback {
    /**
     * Prefix for the argument keys below.
     */
    private static final String TAG = InterstitialItemMixer.class.getSimpleName();

    /**
     * Tokens for dumpDisplayables: 'A' marks an MlnAd, R(guid) an Article, and 'I' a MediaItem.
     */
    private static final char AD_PLACE = 'A';

    private static final String ARTICLE_PLACE = "R(%s)";

    private static final String ITEM_SEPERATOR = ", ";


    /**
     * onMixUpdated is called by prepAd each time an ad becomes on deck.
     */
    public interface MixUpdateCallback {
        void beforeMixUpdate();

        void onMixUpdated();
    }

    /**
     * Each key is TAG plus a suffix, for example "InterstitialItemMixer.ARG_CAT_ID".
     */
    private static final String ARG_CAT_ID = TAG + ".ARG_CAT_ID";
    private static final String ARG_SUBCAT_ID = TAG + ".ARG_SUBCAT_ID";
    private static final String ARG_ON_DECK_ID = TAG + ".ARG_ON_DECK_ID";
    /**
     * Category and subcategory values are sent as ad request params and passed to the Google ad
     * loader.
     */
    private final String mCatId;
    private final String mCatName;
    private final String mSubcatId;
    private final String mSubcatName;


    /**
     * Held weakly so the mixer does not keep these alive, so get() may return null at any time.
     */
    private WeakReference<Context> wContext;
    private WeakReference<MixUpdateCallback> wCallback;
    /**
     * The latest received ad, an MlnAd or a NativeCustomTemplateAd, waiting to be placed or bound;
     * null when none is pending.
     */
    private Object mOnDeckAd = null;
    /**
     * Index into mItemAdMix, with valid values from 0 to its size inclusive, as checked by
     * setActivtePosition.
     */
    private int mActivePosition = 0;
    /**
     * Used to map mixed positions back to base positions, so ads never appear here.
     */
    private List<T> mBaseItems = null;
    /**
     * Holds the base items plus any inserted ads, and is the list every pager method reads.
     */
    private List<Object> mItemAdMix = null;
    private Function<Object, Fragment> mArticleFragmentBinder = null;
    private Function<MlnAd, Fragment> mAdFragmentBinder = null;
    private Function<NativeCustomTemplateAd, Fragment> dfpAdFragmentBinder = null;


    /**
     * Both lists are copies, so later changes to the caller's list do not reach the mixer;
     * ImmutableList.copyOf throws on null elements.
     */
    public InterstitialItemMixer(
            Context context,
            String catId,
            String catName,
            String subcatId,
            String subcatName,
            List<T> baseItems,
            MixUpdateCallback callback,
            Function<Object, Fragment> articleFragmentBinder,
            Function<MlnAd, Fragment> adFragmentBinder,
            Function<NativeCustomTemplateAd, Fragment> dfpAdFragmentBinder
    ) {
        this.mCatId = catId;
        this.mCatName = catName;
        this.mSubcatId = subcatId;
        this.mSubcatName = subcatName;
        this.dfpAdFragmentBinder = dfpAdFragmentBinder;
        this.register(context, callback);
        this.mBaseItems = ImmutableList.copyOf(baseItems);
        this.mItemAdMix = new ArrayList<>(baseItems);
        this.mArticleFragmentBinder = articleFragmentBinder;
        this.mAdFragmentBinder = adFragmentBinder;
    }


    /**
     * Clears the on-deck slot only if the bound ad equals it; position is not used.
     */
    public void commitAdToPosition(Object ad, int position) {
        if (ad.equals(this.mOnDeckAd)) {
            this.mOnDeckAd = null;
        }
    }


    /**
     * Builds a line such as "|0:R(a), 1*:A, |" for a mix of an Article with guid a and an MlnAd,
     * with position 1 active. A NativeCustomTemplateAd gets only its index.
     */
    void dumpDisplayables(List<Object> displayView) {
        StringBuffer sb = new StringBuffer();
        sb.append('|');
        for (int i = 0; i < displayView.size(); i++) {
            sb.append(i);
            if (i == this.getActivtePosition()) {
                sb.append('*');
            }
            sb.append(':');
            Object o = displayView.get(i);
            if (o instanceof MlnAd) {
                sb.append(AD_PLACE);
            } else {
                if (o instanceof Article) {
                    String id = ((Article) o).getGuid();
                    sb.append(String.format(ARTICLE_PLACE, id));
                } else if (o instanceof MediaItem) {
                    sb.append('I');
                }
            }
            sb.append(ITEM_SEPERATOR);
        }
        sb.append('|');
    }

    public int getActivtePosition() {
        return this.mActivePosition;
    }

    @Override
    public final Map<String, String> getAdRequestParams() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("catId", this.mCatId);
        builder.put("catName", this.mCatName);
        builder.put("feedId", this.mSubcatId);
        builder.put("subcatName", this.mSubcatName);
        return builder.build();
    }


    public int getBaseItemCount() {
        return this.mBaseItems.size();
    }

    /**
     * Uses equals and returns -1 if the item is absent.
     */
    public int getBaseItemPosition(T item) {
        return this.mBaseItems.indexOf(item);
    }

    /**
     * @return the position among the base items of the item at the mixed position, -1 for an ad
     */
    public int getBaseItemPositionAt(int position) {
        // With base [a, b] and an ad inserted at 1, the mix is [a, ad, b], so position 2 gives 1
        // and position 1 gives -1.
        return this.mBaseItems.indexOf(this.mItemAdMix.get(position));
    }


    @Override
    public final String getContentTag() {
        return "default";
    }


    /**
     * Counts inserted ads as well as base items.
     */
    public int getCount() {
        return this.mItemAdMix.size();
    }

    /**
     * Both ad types release the on-deck slot before their binder runs. Any other item goes to the
     * article binder, and a ClassCastException from it is rethrown with the item's class.
     */
    public Fragment getItem(int position) {
        Fragment result;
        Object o = this.mItemAdMix.get(position);
        if (o instanceof MlnAd) {
            MlnAd ad = (MlnAd) o;
            this.commitAdToPosition(ad, position);
            result = this.mAdFragmentBinder.apply(ad);
        } else if (o instanceof NativeCustomTemplateAd) {
            NativeCustomTemplateAd ad = (NativeCustomTemplateAd) o;
            this.commitAdToPosition(ad, position);
            result = this.dfpAdFragmentBinder.apply(ad);
        } else {
            try {
                result = this.mArticleFragmentBinder.apply(o);
            } catch (ClassCastException e) {
                throw new RuntimeException("Cannot create fragment for item of type: " + String.valueOf(o.getClass()));
            }
        }
        return result;
    }


    /**
     * The hashCode is widened to long, so equal items share an id.
     */
    public long getItemId(int position) {
        return this.mItemAdMix.get(position).hashCode();
    }


    public int getItemPosition(Object object) {
        // Lookup uses equals, so an ad dropped by swapItems is no longer found.
        int result = this.mItemAdMix.indexOf(object);
        if (result == -1) {
            // Items no longer in the mix are reported as POSITION_NONE.
            result = android.support.v4.view.PagerAdapter.POSITION_NONE;
        }
        return result;
    }

    /**
     * Extracted method so it can be overridden if wanted
     */
    @Override
    public Location getLocation() {
        // Reads the app-wide detected location.
        return MobileLocalNews.getDetectedLocation();
    }


    @Override
    public void onAdsReceived(MlnAd mlnAd) {
        // MlnAdRequestCallable reports here because requestAds passes this as its callback.
        this.prepAd(mlnAd);
    }

    @Override
    public void onNoAdsReceived() {
    }

    /**
     * Inserts the on-deck ad right after the active position.
     */
    public void placeOnDeckAd() {
        // With active position 2 in [a, b, c, d] this gives [a, b, c, ad, d]. ArrayList.add throws
        // if curPos + 1 exceeds the size. The on-deck slot is not cleared here and the callback is
        // not notified.
        int curPos = this.getActivtePosition();
        this.mItemAdMix.add(curPos + 1, this.mOnDeckAd);
    }


    private void prepAd(Object object) {
        // Any other type, null included, raises IllegalArgumentException.
        Preconditions.checkArgument(object instanceof MlnAd || object instanceof NativeCustomTemplateAd);
        this.mOnDeckAd = object;
        // prepAd runs on the thread that delivered the ad, so onMixUpdated is called from there
        // too.
        MixUpdateCallback callback = this.wCallback.get();
        if (callback != null) {
            callback.onMixUpdated();
        }
    }

    /**
     * Replaces both references and can be called again to reattach a new context and callback.
     */
    public void register(Context context, MixUpdateCallback callback) {
        this.wContext = new WeakReference<>(context);
        this.wCallback = new WeakReference<>(callback);
    }

    /**
     * The ad configuration is read before the context check. Nothing is requested if the context
     * is gone or the fill option matches neither branch.
     */
    public void requestAds() {
        Context context = this.wContext.get();
        AdModule adModule = MobileLocalNews.getAdModule();
        AdNetworkFillOption adNetworkFillOption = adModule.getAdNetworkFillOption();
        AdConfiguration adConfiguration = adModule.getAdConfiguration();
        SlotConfiguration slotConfiguration = adConfiguration.getSlotConfiguration(ContextId.ARTICLE, SlotId.NATIVE);
        if (context != null) {
            // In DFP mode an ad is requested only if both the ad unit and the template id are
            // present.
            if (AdNetworkFillOption.DFP_ONLY.equals(adNetworkFillOption)) {
                Optional<String> dfpAdUnit = adModule.getDfpAdUnit();
                Optional<String> dfpCustomTemplateId = adModule.getDfpCustomTemplateId(MlnAdType.MOBILE_INTERSTITIAL);
                if (dfpAdUnit.isPresent() && dfpCustomTemplateId.isPresent()) {
                    Map<String, String> advice;
                    // Without a slot configuration the request goes out with no targeting.
                    if (slotConfiguration != null) {
                        advice = slotConfiguration.getTargeting();
                    } else {
                        advice = ImmutableMap.of();
                    }
                    Observable<NativeCustomTemplateAd> nativeCustomTemplateAdObservable = GoogleNativeAdRequestUtils.loadDfpTemplateAd(context,
                            adModule.getAppAdvisor(), dfpAdUnit.get(), dfpCustomTemplateId.get(), mCatName, mSubcatName, advice);
                    // The ad is loaded on the io scheduler. Each emitted ad goes to prepAd, so a
                    // later one replaces the on-deck ad, and errors are only logged.
                    nativeCustomTemplateAdObservable
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    new Action1<NativeCustomTemplateAd>() {
                                        @Override
                                        public void call(NativeCustomTemplateAd nativeCustomTemplateAd) {
                                            prepAd(nativeCustomTemplateAd);
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            Timber.e(throwable, "Ad request failed");
                                        }
                                    }
                            );
                }
            } else if (AdNetworkFillOption.ADAGOGO_AND_BFILL.equals(adNetworkFillOption) ||
                    AdNetworkFillOption.ADAGOGO_ONLY.equals(adNetworkFillOption)) {
                // this is passed twice: as the AdAdvisor supplying params, location and tag, and
                // as the callback.
                MlnAdRequestCallable callable = new MlnAdRequestCallable(context, this,
                        MlnAdType.MOBILE_INTERSTITIAL, this);
                ExecutorService execServ = MobileLocalNews.getExecutorService();
                execServ.submit(callable);
                Timber.d("Submitted MLN interstitial ad request!");
            }
        }
    }


    public void setActivtePosition(int position) {
        // checkPositionIndex accepts 0 to size inclusive, so with 5 items it accepts 5 but rejects
        // 6 or -1 with IndexOutOfBoundsException.
        Preconditions.checkPositionIndex(
                position,
                this.mItemAdMix.size(),
                "ItemAdMix position outside of bounds: " + position + " of " + this.mItemAdMix.size()
        );
        this.mActivePosition = position;
        this.dumpDisplayables(this.mItemAdMix);
    }


    public void swapItems(List<T> items) {
        // Both lists are rebuilt from items, so ads already inserted are dropped, and
        // mActivePosition is kept as is even if it now exceeds the count.
        this.mBaseItems = ImmutableList.copyOf(items);
        this.mItemAdMix = new ArrayList<>(items);
        Context context = this.wContext.get();
        // The pending ad survives the swap, but is re-announced only while a context remains.
        if (this.mOnDeckAd != null && context != null) {
            // Re-announce the pending ad for the new item list
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // mOnDeckAd is read when the task runs, not when it is submitted.
                    prepAd(mOnDeckAd);
                }
            };

            ExecutorService execServ = MobileLocalNews.getExecutorService();
            execServ.submit(r);
        }
    }


}
