/*
 * Stand-in for the Amazon A9 / DTB SDK (not served): the bid loader. Ad services are not
 * rebuilt: every bid request answers "no fill" through DTBAdCallback.onFailure.
 */
package com.amazon.device.ads;

import android.content.Context;

public interface DTBAdLoader {
    void setSizes(DTBAdSize... sizes);

    void loadAd(DTBAdCallback callback);

    final class Factory {
        private Factory() {
        }

        public static DTBAdLoader createAdLoader(Context context) {
            return new DTBAdLoader() {
                @Override
                public void setSizes(DTBAdSize... sizes) {
                }

                @Override
                public void loadAd(DTBAdCallback callback) {
                    // Fails before loadAd returns; the real loader answers asynchronously.
                    callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid (stand-in)"));
                }
            };
        }
    }
}
