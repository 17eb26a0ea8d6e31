/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the SDK's interstitial activity, known to the app by class name only. Never started.
 */
package com.garrotor.advert;

import android.app.Activity;

public class InterstitialAdActivity extends Activity {
}
