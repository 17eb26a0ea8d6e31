/*
 * Stand-in for the Amazon A9 / DTB SDK (not served): bid request callbacks.
 */
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
