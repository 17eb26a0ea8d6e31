/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): the AdMob banner view. The
 * project only names its class (to tell which network filled a banner); it never loads one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }
}
