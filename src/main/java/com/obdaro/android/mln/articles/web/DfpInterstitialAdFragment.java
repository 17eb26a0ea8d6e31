/*
 * Shows a DFP native swipe ad as a pager page, loading its image with Picasso and passing clicks
 * and impressions to the ad. newInstance hands the ad over two ways: it stores it in a field and
 * also parks it in the shared AdModule. onCreateView then claims the parked ad and clears the
 * module slot. The field is not saved in arguments or state, so a fragment the framework recreates
 * starts with a null ad. It can only pick up one that is still pending in the module.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.ads.ArticleSwipeNativeAd;
import com.obdaro.android.mln.app.data.ads.dfp.NativeDfpArticleSwipeAd;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

public class DfpInterstitialAdFragment extends Fragment implements View.OnClickListener {
    private NativeDfpArticleSwipeAd swipeAd;

    public static DfpInterstitialAdFragment newInstance(AdModule adModule, NativeDfpArticleSwipeAd ad) {
        DfpInterstitialAdFragment f = new DfpInterstitialAdFragment();
        Timber.d("NFC: newInstance %s", f.toString());
        // Throws NullPointerException before anything is stored, so neither the field nor the
        // module slot is set to null here.
        Preconditions.checkNotNull(ad);
        // The ad is kept by the fragment and also handed over through the ad module.
        f.swipeAd = ad;
        adModule.setArticleSwipeNativeAd(ad);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = container.getContext();
        View rootView = inflater.inflate(R.layout.dfp_article_interstitial, container, false);

        // Take the pending ad from the ad module and clear it there once taken
        AdModule adModule = MobileLocalNews.getAdModule();
        // orNull yields null when the module holds no ad, which leaves swipeAd unchanged below.
        ArticleSwipeNativeAd articleSwipeNativeAd = (ArticleSwipeNativeAd) adModule.getArticleSwipeNativeAd().orNull();
        // The pending ad is claimed when it is the same instance this fragment already holds, or
        // when this fragment has none and the pending one is a DFP ad. Clearing the slot stops
        // another fragment from claiming it too. A non-matching pending ad is left for its owner.
        if (articleSwipeNativeAd == swipeAd || (swipeAd == null && articleSwipeNativeAd instanceof NativeDfpArticleSwipeAd)) {
            swipeAd = (NativeDfpArticleSwipeAd) articleSwipeNativeAd;
            adModule.setArticleSwipeNativeAd(null);
        }
        if (swipeAd != null) {

            Timber.d("NFC: onCreateView %s", new Object[] { this.toString() });
            // Get the view that shows the creative image
            ImageView creativeImageVew = (ImageView) rootView.findViewById(R.id.creativeImageView);
            // With a missing image view, nothing is loaded and no click listener is attached.
            if (creativeImageVew != null) {
                Picasso.with(context).load(swipeAd.getImageUri().toString()).into(creativeImageVew);
                creativeImageVew.setOnClickListener(this);
            }
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        final Context context = this.getActivity();
        Timber.d("NFC: setUserVisibleHint %s, %b", this.toString(), isVisibleToUser);
        // Records an impression on every true visibility hint while an activity is attached. Hints
        // that arrive before attachment or before an ad exists record nothing.
        if (isVisibleToUser && context != null && swipeAd != null) {
            swipeAd.recordImpression(context);
        }
        this.getFragmentManager();
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * This is a workaround for Android bug 19917
     *
     * @param outState bundle to save to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Timber.d("NFC: onSaveInstanceState %s", this.toString());
        // The bundle always carries one constant entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (swipeAd != null) {
            Timber.d("NFC: onClick %s", this.toString());
            Context context = v.getContext();
            // A click with no ad is ignored; otherwise the literal "Image" is passed with the
            // view's context.
            swipeAd.handleClick(context, "Image");
        }
    }

    public NativeDfpArticleSwipeAd getAd () {
        // Can be null for a recreated fragment that has not yet claimed an ad.
        return swipeAd;
    }
}
