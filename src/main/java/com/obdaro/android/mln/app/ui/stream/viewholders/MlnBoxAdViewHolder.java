/*
 * Shows a native box ad in the stream with a title that takes the stream tint and a tappable
 * image. The presenter supplies the image URL, hands over the ad through setMlnAD and asks for
 * impressions through fireImpression. A tap on the image opens LauncherActivity for the ad held in
 * mlnAd. onClick passes whatever mlnAd holds at that moment, so setMlnAD should come before the
 * image can be tapped.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNBoxAd;
import com.obdaro.android.mln.app.ui.stream.adapter.PresentableViewHolder;
import com.obdaro.android.mln.app.ui.stream.adapter.ViewHolderFactory;
import com.obdaro.android.mln.app.ui.stream.adapter.hookable.StreamTintHook;
import com.obdaro.android.mln.app.ui.stream.presenters.MlnBoxAdPresenter;
import com.google.common.base.Preconditions;
import com.squareup.picasso.Picasso;

@SuppressWarnings("WeakerAccess")
public class MlnBoxAdViewHolder extends PresentableViewHolder<MlnBoxAdPresenter.View, MlnBoxAdPresenter> implements MlnBoxAdPresenter.View, StreamTintHook.Tintable, View.OnClickListener {

    public static final ViewHolderFactory<MlnBoxAdViewHolder> FACTORY = new ViewHolderFactory<MlnBoxAdViewHolder>() {
        @Override
        public MlnBoxAdViewHolder createViewHolder(ViewGroup container) {
            final View view = LayoutInflater
                    .from(container.getContext())
                    .inflate(R.layout.frontpage_box_ad_mln_layout, container, false);
            return new MlnBoxAdViewHolder(view);
        }

        @Override
        public Class<MlnBoxAdViewHolder> getViewHolderType() {
            return MlnBoxAdViewHolder.class;
        }
    };

    private final TextView titleView;
    private final ImageView imageView;

    /**
     * Set only by setMlnAD; binding a new ad replaces it, and onClick reads it at tap time.
     */
    private MlnAd mlnAd;

    public MlnBoxAdViewHolder(View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.title);
        imageView = itemView.findViewById(R.id.ad_image);
        imageView.setOnClickListener(this);
    }

    @Override
    public void setTint(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    @Override
    public void setImage(String imageUrl) {
        // No fit() or resize is requested, so Picasso decodes the image at its source size before
        // setting it into imageView.
        Picasso.with(imageView.getContext()).load(imageUrl).into(imageView);
    }

    @Override
    public void setMlnAD(NativeMLNBoxAd nativeMLNBoxAd) {
        // A null ad throws NullPointerException here before mlnAd is touched, so the previously
        // held ad stays in place.
        Preconditions.checkNotNull(nativeMLNBoxAd);
        mlnAd = nativeMLNBoxAd.getNativeAd();
    }

    @Override
    public void fireImpression(NativeMLNBoxAd nativeMLNBoxAd) {
        // Recording the impression is left to the ad object, given the image's context; this
        // holder keeps no record that it fired.
        nativeMLNBoxAd.recordImpression(imageView.getContext());
    }

    @Override
    public void onClick(View v) {
        final Context c = v.getContext();
        final Intent i = LauncherActivity.newIntent(c, mlnAd);
        c.startActivity(i);
    }

}
