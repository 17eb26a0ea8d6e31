/*
 * Stand-in for the AdMarvel SDK (not served): the SDK's full-screen ad activity, known to the app by class
 * name only (to tell which network an open ad screen belongs to). Never started.
 */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
