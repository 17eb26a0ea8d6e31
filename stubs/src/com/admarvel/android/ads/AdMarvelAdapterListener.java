/*
 * Stand-in for the AdMarvel SDK (not served): the callback of AdMarvel's network adapters.
 */
package com.admarvel.android.ads;

public interface AdMarvelAdapterListener {
    void onReceiveAd();
}
