/*
 * Fragment that shows one MlnAd as an interstitial view. newInstance stores the ad as a
 * serializable argument under a class-scoped key. That argument is read back when the view is
 * created and whenever the fragment becomes visible to the user, at which point the ad is told it
 * was shown, with the host activity.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnInterstitialAdView;

public class MlnInterstitialAdFragment extends Fragment {
    /**
     * Prefixed with the canonical class name so the key cannot clash with other entries in the
     * arguments bundle.
     */
    private static final String AD_ARG = MlnInterstitialAdFragment.class.getCanonicalName() + ".AD_ARG";

    public static MlnInterstitialAdFragment newInstance(MlnAd ad) {
        MlnInterstitialAdFragment f = new MlnInterstitialAdFragment();

        Bundle args = new Bundle();
        args.putSerializable(AD_ARG, ad);

        f.setArguments(args);

        return f;
    }

    public MlnAd getAd () {
        return (MlnAd)getArguments().getSerializable(AD_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MlnInterstitialAdView adView = new MlnInterstitialAdView(container.getContext());
        adView.setAd((MlnAd)getArguments().getSerializable(AD_ARG));
        return adView;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // Runs on every change to visible, not only the first, and before the superclass records
        // the hint.
        if (isVisibleToUser) {
            this.getAd().shown(this.getActivity());
        }

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * This is a workaround for Android bug 19917
     *
     * @param outState bundle to save to
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        super.onSaveInstanceState(outState);
    }
}
