/*
 * Value object for one ad, built directly or through the nested Builder, which only collects
 * values and passes them to the constructor. Identity fields are required and checked at
 * construction. Click target, call to action, creative and image may be null. The only mutable
 * state is the impression flag, which shown uses to send the impression metric through
 * MlnAdMetricServiceUtils once per instance.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.adagogo.creatives.Creative;
import com.google.common.base.Preconditions;

public class MlnAdImpl implements MlnAd {
    private final String adTypeId;
    private final String catId;
    private final String clickTargetUrl;
    private final String company;
    private final String id;
    private final String subcatId;
    private final MlnAdType type;
    private final boolean national;
    private final Creative creative;
    private final String imageUrl;
    private final String callToActionDescription;

    /**
     * impressionSent is not transient, so a serialized and restored ad keeps its flag and will not
     * log the impression again.
     */
    private static final long serialVersionUID = 8636532572758319811L;
    private boolean impressionSent;

    public MlnAdImpl(String id,
                     String company,
                     MlnAdType type,
                     String adTypeId,
                     String clickTargetUrl,
                     String catId,
                     String subcatId, boolean national, String callToActionDescription,
                     Creative creative, String imageUrl) {
        // Six fields are required and fail fast with a NullPointerException. For example, a
        // Builder with no catId set throws here from build.
        Preconditions.checkNotNull(id);
        Preconditions.checkNotNull(company);
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(adTypeId);
        Preconditions.checkNotNull(catId);
        Preconditions.checkNotNull(subcatId);
        this.id = id;
        this.company = company;
        this.type = type;
        this.adTypeId = adTypeId;
        this.clickTargetUrl = clickTargetUrl;
        this.catId = catId;
        this.subcatId = subcatId;
        this.national = national;
        this.callToActionDescription = callToActionDescription;
        this.creative = creative;
        this.imageUrl  = imageUrl;
    }

    public String getAdTypeId() {
        return adTypeId;
    }

    public String getCatId() {
        return catId;
    }

    @Nullable
    public String getClickTargetUrl() {
        return clickTargetUrl;
    }

    @Override
    public Intent getClickIntent(Context context, String attachedToView) {
        // Passes this ad and the attachedToView value to LauncherActivity, which builds the
        // intent.
        return LauncherActivity.newIntent(context, this, attachedToView);
    }

    public String getCompany() {
        return company;
    }

    public String getId() {
        return id;
    }


    public String getSubcatId() {
        return subcatId;
    }

    public MlnAdType getType() {
        return type;
    }

    public boolean hasImpressionBeenSent() {
        return impressionSent;
    }

    public boolean isNational() {
        return national;
    }

    public String getCallToActionDescription() {
        return callToActionDescription;
    }

    public void setImpressionSent(boolean impressionSent) {
        this.impressionSent = impressionSent;
    }

    public void shown(Context context){
        // The first call queues the metric and sets the flag, and later calls do nothing. The flag
        // is set as soon as the work is queued, not after delivery, so a failed send is not
        // retried.
        if(!hasImpressionBeenSent()) {
            MlnAdMetricServiceUtils.logAdagogoImpression(context, this);
            setImpressionSent(true);
        }
    }

    @Override
    public Creative getCreative() {
        return creative;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable collector with no checks of its own. Unset strings stay null and national defaults
     * to false, so the required values are enforced only by the constructor.
     */
    public static class Builder {
        private String adTypeId;
        private String callToActionDescription;
        private String catId;
        private String clickTargetUrl;
        private String company;
        private Creative creative;
        private String id;
        private boolean national;
        private String subcatId;
        private MlnAdType type;
        private String imageUrl;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder company(String company) {
            this.company = company;
            return this;
        }
        
        public Builder type(MlnAdType type){
        	this.type = type;
        	return this;
        }

        public Builder adTypeId(String adTypeId) {
            this.adTypeId = adTypeId;
            return this;
        }

        public Builder clickTargetUrl(String clickTargetUrl){
          this.clickTargetUrl = clickTargetUrl;
          return this;
        }

        public Builder catId(String catId) {
            this.catId = catId;
            return this;
        }

        public Builder subcatId(String subcatId) {
            this.subcatId = subcatId;
            return this;
        }

        public Builder national(boolean national) {
            this.national = national;
            return this;
        }

        /**
         * The setters callToAction and image have different names from the fields they fill.
         */
        public Builder callToAction(String callToActionDescription) {
            this.callToActionDescription = callToActionDescription;
            return this;
        }

        public Builder creative(Creative creative) {
            this.creative = creative;
            return this;
        }

        public Builder image(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        /**
         * Each call creates a new ad whose impression flag starts unsent, so one Builder can
         * produce several ads.
         */
        public MlnAdImpl build() {
            return new MlnAdImpl(id, company, type, adTypeId, clickTargetUrl, catId, subcatId, national,
                    callToActionDescription, creative, imageUrl);
        }
    }
}
