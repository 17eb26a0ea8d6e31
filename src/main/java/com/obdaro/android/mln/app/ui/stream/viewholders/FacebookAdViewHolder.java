/*
 * Renders a native ad from the com.facebook.ads library as a stream item, in a full-width or a
 * tile layout. The presenter fills the text and image views through the View setters. It then
 * passes the ad to setNativeAd, which registers the whole item for interaction and places an
 * AdChoices badge over the right end of the title. Empty text fields collapse their views, and the
 * stream tint colours only the title.
 */
package com.obdaro.android.mln.app.ui.stream.viewholders;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.adapter.PresentableViewHolder;
import com.obdaro.android.mln.app.ui.stream.adapter.ViewHolderFactory;
import com.obdaro.android.mln.app.ui.stream.adapter.hookable.StreamTintHook;
import com.obdaro.android.mln.app.ui.stream.presenters.FacebookAdPresenter;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

public class FacebookAdViewHolder extends PresentableViewHolder<FacebookAdPresenter.View, FacebookAdPresenter>
        implements FacebookAdPresenter.View, StreamTintHook.Tintable {
    /**
     * The two factories differ only in the layout they inflate. Both use the inflated root as the
     * item view and expect a RelativeLayout with id ad_root_view inside it.
     */
    public static final ViewHolderFactory<FacebookAdViewHolder> FULL_SPAN_FACTORY = new ViewHolderFactory<FacebookAdViewHolder>() {
        @Override
        public FacebookAdViewHolder createViewHolder(ViewGroup parent) {
            final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frontpage_box_ad_facebook_span_layout, parent, false);
            return new FacebookAdViewHolder(root);
        }

        @Override
        public Class<FacebookAdViewHolder> getViewHolderType() {
            return FacebookAdViewHolder.class;
        }
    };
    public static final ViewHolderFactory<FacebookAdViewHolder> TILE_FACTORY = new ViewHolderFactory<FacebookAdViewHolder>() {
        @Override
        public FacebookAdViewHolder createViewHolder(ViewGroup parent) {
            final ViewGroup root = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frontpage_box_ad_facebook_tile_layout, parent, false);
            return new FacebookAdViewHolder(root);
        }

        @Override
        public Class<FacebookAdViewHolder> getViewHolderType() {
            return FacebookAdViewHolder.class;
        }
    };
    /**
     * Parent of the AdChoices badge; it must be a RelativeLayout because setNativeAd positions the
     * badge with RelativeLayout rules.
     */
    private final RelativeLayout rootView;
    private final TextView titleView;
    private final ImageView imageView;
    private final Button ctaButtonView;
    private final TextView headlineView;
    private final TextView bodyView;
    /**
     * Right margin for the badge, taken from the stream_title_draw_padding dimension and truncated
     * to whole pixels.
     */
    private final int adChoicePadding;
    /**
     * Badge added by the latest setNativeAd; null until the first bind, and kept so the next bind
     * can remove it rather than add a second one.
     */
    @Nullable
    private AdChoicesView adChoicesView;

    public FacebookAdViewHolder(View itemView) {
        super(itemView);
        this.rootView = (RelativeLayout) itemView.findViewById(R.id.ad_root_view);
        this.titleView = (TextView) itemView.findViewById(R.id.title);
        this.imageView = (ImageView) itemView.findViewById(R.id.ad_image);
        this.ctaButtonView = (Button) itemView.findViewById(R.id.ctaButton);
        this.headlineView = (TextView) itemView.findViewById(R.id.headline);
        this.bodyView = (TextView) itemView.findViewById(R.id.body);
        final Context context = itemView.getContext();
        this.adChoicePadding = (int) context.getResources().getDimension(R.dimen.stream_title_draw_padding);
    }

    @Override
    public void setCallToAction(String callToAction) {
        // Null or empty text hides the button with GONE so it takes no space. The headline and
        // body setters follow the same rule.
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
    public void setImage(String imageUrl) {
        // The placeholder shows until the image arrives; fit and centerCrop size it to the view's
        // measured bounds.
        Picasso.with(itemView.getContext())
                .load(imageUrl)
                .placeholder(R.drawable.image_placeholder)
                .fit()
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void setTint(@ColorInt int tint) {
        // Only the title takes the stream tint; the other text keeps its layout colours.
        titleView.setTextColor(tint);
    }

    @Override
    public void setNativeAd(NativeAd ad) {
        // Releases any view this ad was registered with before, then registers the whole item view
        // with it for interaction.
        ad.unregisterView();
        ad.registerViewForInteraction(itemView);
        // Replace any previous AdChoices view with one aligned to the title
        if (adChoicesView != null) {
            rootView.removeView(adChoicesView);
        }
        adChoicesView = new AdChoicesView(rootView.getContext(), ad, true);
        final int anchorId = titleView.getId();
        // Copies the badge's own layout params so its size is kept, then pins its top, bottom and
        // right edges to the title.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adChoicesView.getLayoutParams());
        params.addRule(RelativeLayout.ALIGN_TOP, anchorId);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
        params.addRule(RelativeLayout.ALIGN_RIGHT, anchorId);
        // Only a right margin is set, so the badge sits inset from the title's right edge.
        params.setMargins(0, 0, adChoicePadding, 0);
        adChoicesView.setLayoutParams(params);
        rootView.addView(adChoicesView);
        // Moves the badge to the end of the child order so it draws above the title it overlaps.
        rootView.bringChildToFront(adChoicesView);

    }
}
