package com.obdaro.android.mln.ads.adagogo;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The ads the ad server returned for a request; empty when it had none (no fill).
 */
public class MlnAdResponse {
    private final List<MlnAd> ads;

    public MlnAdResponse(List<MlnAd> ads) {
        this.ads = ImmutableList.copyOf(ads);
    }

    public boolean wasFilled() {
        return !ads.isEmpty();
    }

    public List<MlnAd> getAds() {
        return ads;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("ads", ads.size()).toString();
    }

    /**
     * The answer to a request that failed (network, server or parse error): no ads.
     */
    public static class ErrorAdResponse extends MlnAdResponse {
        private final MlnAdRequest request;

        public ErrorAdResponse(MlnAdRequest request) {
            super(ImmutableList.<MlnAd>of());
            this.request = request;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("request", request).toString();
        }
    }
}
