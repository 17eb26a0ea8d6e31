/*
 * Stand-in for the Amazon A9 / DTB SDK (not served): a bid. The stand-in loader never bids.
 */
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String bidId;

    public DTBAdResponse(String bidId) {
        this.bidId = bidId;
    }

    public String getBidId() {
        return bidId;
    }
}
