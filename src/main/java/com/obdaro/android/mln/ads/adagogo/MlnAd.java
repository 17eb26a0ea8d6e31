/*
 * Describes one served ad: its identifiers, advertiser, creative, image, call to action and click
 * target, plus a per-ad impression flag. An implementation can use the flag accessors to record
 * whether the impression was already reported, and shown can use them to report it once.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.adagogo.creatives.Creative;

import java.io.Serializable;

/**
 * model for a single adagogo ad
 */
public interface MlnAd extends Serializable {
    String getAdTypeId();

    String getCatId();

    Intent getClickIntent(Context context, String attachedToView);

    /**
     * May be null, so callers must check it before opening a target.
     */
    @Nullable
    String getClickTargetUrl();

    String getCompany();

    Creative getCreative();

    String getId();

    String getImageUrl();

    String getSubcatId();

    MlnAdType getType();

    boolean hasImpressionBeenSent();

    boolean isNational();

    String getCallToActionDescription();

    void setImpressionSent(boolean b);

    void shown(Context context);
}
