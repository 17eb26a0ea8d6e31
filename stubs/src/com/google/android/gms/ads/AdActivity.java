/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): the SDK's full-screen ad
 * activity. The project only names its class (to tell which network opened an activity).
 */
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
