/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): base of the native ad formats.
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
