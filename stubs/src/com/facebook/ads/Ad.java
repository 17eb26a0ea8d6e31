/*
 * Stand-in for Facebook Audience Network (not served): an ad the SDK loads.
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
