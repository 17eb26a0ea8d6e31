/*
 * Displays a banner ad in two steps. setAd() only stores the ad in a volatile field; loadAd()
 * later picks it up, shows either the image through Picasso or a two-line white text, and records
 * it as the shown ad. Taps use the shown ad rather than the pending one, so a click opens the ad
 * the user sees, tagged with the "banner" source label.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.creatives.Creative;
import com.obdaro.android.mln.ads.adagogo.creatives.TextAdCreative;
import com.google.common.base.Strings;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

/**
 * Shows an Adagogo (the app's own) banner ad: its image, or its text when it has no image.
 * A tap opens the ad through its click intent, which records the click.
 * {@link #setAd(MlnAd)} may be called from any thread; {@link #loadAd()} binds the ad on the main thread.
 */
public class AdagogoAdapterView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = AdagogoAdapterView.class.getSimpleName();
    static final String ATTACHED_TO_VIEW = "banner";

    private final ImageView imageView;
    private final TextView textView;
    /**
     * Volatile so a write from a background thread is seen by the thread that calls loadAd();
     * shownAd is only touched there and in onClick().
     */
    private volatile MlnAd pendingAd = null;
    private MlnAd shownAd = null;

    public AdagogoAdapterView(Activity activity) {
        super(activity);
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new TextView(activity);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(this);
    }

    public void setAd(MlnAd ad) {
        pendingAd = ad;
    }

    public void loadAd() {
        final MlnAd ad = pendingAd;
        // Comparing by identity makes repeated loadAd() calls with the same ad object a no-op, so
        // the image is not reloaded and the log line is not repeated; a new object with the same
        // id is still shown.
        if (ad == null || ad == shownAd) {
            return;
        }
        shownAd = ad;
        Timber.tag(TAG).d("Showing ad %s", ad.getId());
        final String imageUrl = ad.getImageUrl();
        // Exactly one of the two children is visible: with no image URL the old drawable is
        // cleared and the text takes its place.
        if (Strings.isNullOrEmpty(imageUrl)) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(GONE);
            textView.setText(getText(ad));
            textView.setVisibility(VISIBLE);
        } else {
            textView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            imageView.setContentDescription(ad.getCompany());
            Picasso.with(getContext()).load(imageUrl).into(imageView);
        }
    }

    private static String getText(MlnAd ad) {
        final Creative creative = ad.getCreative();
        // Prefers a non-empty title of a text creative, then the company, and finally "", so
        // setText never receives null.
        if (creative instanceof TextAdCreative && !Strings.isNullOrEmpty(((TextAdCreative) creative).getTitle())) {
            return ((TextAdCreative) creative).getTitle();
        }
        return Strings.nullToEmpty(ad.getCompany());
    }

    @Override
    public void onClick(View v) {
        final MlnAd ad = shownAd;
        if (ad != null) {
            final Context context = getContext();
            final Intent intent = ad.getClickIntent(context, ATTACHED_TO_VIEW);
            context.startActivity(intent);
        }
    }
}
