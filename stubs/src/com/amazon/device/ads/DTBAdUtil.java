/*
 * Stand-in for the Amazon A9 / DTB SDK (not served): turns a bid into DFP request targeting.
 */
package com.amazon.device.ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public enum DTBAdUtil {
    INSTANCE;

    public PublisherAdRequest.Builder createPublisherAdRequestBuilder(DTBAdResponse response) {
        return new PublisherAdRequest.Builder().addCustomTargeting("amzn_b", response.getBidId());
    }
}
