/*
 * Stand-in for comScore's old Android analytics API, com.comscore.analytics.comScore of SDK 2.x/3.x (not
 * served; Maven Central only has the 6.x SDK, whose API differs): the static members the app calls.
 * Plain: it keeps its configuration and foreground state and logs; nothing is sent anywhere.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public final class comScore {
    private static final String TAG = "comScore-stand-in";
    private static Context sAppContext;
    private static String sAppName;
    private static String sCustomerC2;
    private static String sPublisherSecret;
    private static int sForegroundCount = 0;

    private comScore() {
    }

    public static synchronized void setAppContext(Context context) {
        sAppContext = context == null ? null : context.getApplicationContext();
    }

    public static synchronized void setAppName(String appName) {
        sAppName = appName;
    }

    public static synchronized void setCustomerC2(String customerC2) {
        sCustomerC2 = customerC2;
    }

    public static synchronized void setPublisherSecret(String publisherSecret) {
        sPublisherSecret = publisherSecret;
    }

    public static synchronized void onEnterForeground() {
        sForegroundCount++;
        Log.d(TAG, "enter foreground " + sAppName + " c2=" + sCustomerC2);
    }

    public static synchronized void onExitForeground() {
        sForegroundCount = Math.max(0, sForegroundCount - 1);
        Log.d(TAG, "exit foreground " + sAppName + " c2=" + sCustomerC2);
    }
}
