/*
 * Stand-in for the AdMarvel SDK (not served): the SDK's video ad activity, known to the app by class
 * name only. Never started.
 */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
