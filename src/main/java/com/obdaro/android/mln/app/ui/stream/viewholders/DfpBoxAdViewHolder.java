/*
 * Renders a native content ad from the Google Mobile Ads library as a stream item, in a full-width
 * or a tile layout. The constructor registers the image, call-to-action, headline and body views
 * with the NativeContentAdView. The presenter then fills those views through the View setters and
 * hands over the ad with setNativeAd. Empty text fields collapse their views, and the stream tint
 * colours only the title.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.adapter.PresentableViewHolder;
import com.obdaro.android.mln.app.ui.stream.adapter.ViewHolderFactory;
import com.obdaro.android.mln.app.ui.stream.adapter.hookable.StreamTintHook;
import com.obdaro.android.mln.app.ui.stream.presenters.DfpBoxAdPresenter;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

public class DfpBoxAdViewHolder extends PresentableViewHolder<DfpBoxAdPresenter.View, DfpBoxAdPresenter>
        implements DfpBoxAdPresenter.View, StreamTintHook.Tintable {
    /**
     * The two factories differ only in the layout they inflate. Both expect a NativeContentAdView
     * with id nativeContentAdView inside it, which becomes the ad container, while the inflated
     * root becomes the holder's item view.
     */
    public static final ViewHolderFactory<DfpBoxAdViewHolder> FULL_SPAN_FACTORY = new ViewHolderFactory<DfpBoxAdViewHolder>() {
        @Override
        public DfpBoxAdViewHolder createViewHolder(ViewGroup parent) {
            final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frontpage_box_ad_dfp_span_layout, parent, false);
            NativeContentAdView adView = (NativeContentAdView) root.findViewById(R.id.nativeContentAdView);
            return new DfpBoxAdViewHolder(root, adView);
        }

        @Override
        public Class<DfpBoxAdViewHolder> getViewHolderType() {
            return DfpBoxAdViewHolder.class;
        }
    };
    public static final ViewHolderFactory<DfpBoxAdViewHolder> TILE_FACTORY = new ViewHolderFactory<DfpBoxAdViewHolder>() {
        @Override
        public DfpBoxAdViewHolder createViewHolder(ViewGroup parent) {
            final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frontpage_box_ad_dfp_tile_layout, parent, false);
            NativeContentAdView adView = (NativeContentAdView) root.findViewById(R.id.nativeContentAdView);
            return new DfpBoxAdViewHolder(root, adView);
        }

        @Override
        public Class<DfpBoxAdViewHolder> getViewHolderType() {
            return DfpBoxAdViewHolder.class;
        }
    };
    /**
     * The ad container found inside the root, not the root passed to super; within this class it
     * hides the base class's itemView.
     */
    private final NativeContentAdView itemView;
    private final TextView titleView;
    private final ImageView imageView;
    private final Button ctaButtonView;
    private final TextView headlineView;
    private final TextView bodyView;

    public DfpBoxAdViewHolder(View root, NativeContentAdView itemView) {
        super(root);
        this.itemView = itemView;
        // The title is looked up but not registered as an ad asset; setTint is the only thing that
        // changes it.
        this.titleView = (TextView) itemView.findViewById(R.id.title);
        this.imageView = (ImageView) itemView.findViewById(R.id.ad_image);
        // Each asset view is registered here, once and before any setNativeAd, so the ad view
        // knows which child shows the image, call to action, headline and body.
        itemView.setImageView(this.imageView);
        this.ctaButtonView = (Button) itemView.findViewById(R.id.ctaButton);
        itemView.setCallToActionView(ctaButtonView);
        this.headlineView = (TextView) itemView.findViewById(R.id.headline);
        itemView.setHeadlineView(headlineView);
        this.bodyView = (TextView) itemView.findViewById(R.id.body);
        itemView.setBodyView(bodyView);
    }

    @Override
    public void setTint(@ColorInt int tint) {
        // Only the title takes the stream tint; the ad's own text keeps its layout colours.
        titleView.setTextColor(tint);
    }

    @Override
    public void setImage(String imageUrl) {
        // The placeholder shows until the image arrives; fit and centerCrop size it to the view's
        // measured bounds.
        Picasso.with(imageView.getContext())
                .load(imageUrl)
                .placeholder(R.drawable.image_placeholder)
                .fit()
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void setCallToAction(String callToAction) {
        // Null or empty text hides the button with GONE so it takes no space; any other text shows
        // it. The headline and body setters below follow the same rule.
        if (!Strings.isNullOrEmpty(callToAction)) {
            ctaButtonView.setVisibility(View.VISIBLE);
            ctaButtonView.setText(callToAction);
        } else {
            ctaButtonView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHeadline(String headline) {
        if (!Strings.isNullOrEmpty(headline)) {
            headlineView.setVisibility(View.VISIBLE);
            headlineView.setText(headline);
        } else {
            headlineView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setBody(String body) {
        if (!Strings.isNullOrEmpty(body)) {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(body);
        } else {
            bodyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setNativeAd(NativeContentAd ad) {
        // Binds the ad to the container whose asset views the constructor registered.
        itemView.setNativeAd(ad);
    }
}
