/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the click callback of a banner.
 */
package com.garrotor.advert;

import android.net.Uri;

public interface AdClickedListener {
    /**
     * @return true when the listener handled the click
     */
    boolean onAdClicked(Ad ad, Uri uri);
}
