/*
 * Double dispatch: each Injector calls the matching inject method on an AdInjectable, passing its
 * position and itself.
 */
package com.obdaro.android.mln.ads.streamads;

public interface AdInjectable {

    void injectAdagogoAd(int location, MlnAdSupplier.AdagogoAdStreamItem item);
    void injectFacebookAd(int index, FacebookAdSupplier.FacebookStreamItem facebookStreamItem);

    interface Injector {
        void injectAd(int index, AdInjectable insertable);
    }
}
