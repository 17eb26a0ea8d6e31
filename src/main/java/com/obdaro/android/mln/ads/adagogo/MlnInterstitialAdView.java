/*
 * Shows one ad as a centered image that fills the width, loaded with Picasso. A tap anywhere on
 * the frame starts the ad's click intent, tagged with this class name as the source view.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

/**
 * A page-sized view of one of the app's own ads, shown between articles or gallery pages: the
 * ad's image; a tap opens the ad through {@link LauncherActivity}.
 */
public class MlnInterstitialAdView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = MlnInterstitialAdView.class.getSimpleName();

    private final ImageView imageView;
    private MlnAd ad;

    public MlnInterstitialAdView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(this);
    }

    public void setAd(MlnAd ad) {
        this.ad = ad;
        // A null ad, or one without an image, clears the picture, so a reused view never keeps
        // showing the previous ad.
        final String imageUrl = ad == null ? null : ad.getImageUrl();
        if (Strings.isNullOrEmpty(imageUrl)) {
            imageView.setImageDrawable(null);
        } else {
            Picasso.with(getContext()).load(imageUrl).into(imageView);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before setAd(), or after setAd(null), do nothing.
        if (ad != null) {
            getContext().startActivity(ad.getClickIntent(getContext(), TAG));
        }
    }
}
