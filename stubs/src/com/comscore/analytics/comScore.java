/*
 * Stand-in for comScore's old Android analytics API, com.comscore.analytics.comScore of SDK 2.x/3.x (not
 * served; Maven Central only has the 6.x SDK, whose API differs): the static members the app calls.
 * Plain: it logs the foreground changes with the app's name and C2; nothing is sent anywhere.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public final class comScore {
    private static final String TAG = "comScore-stand-in";
    private static String sAppName;
    private static String sCustomerC2;

    private comScore() {
    }

    public static synchronized void setAppContext(Context context) {
    }

    public static synchronized void setAppName(String appName) {
        sAppName = appName;
    }

    public static synchronized void setCustomerC2(String customerC2) {
        sCustomerC2 = customerC2;
    }

    public static synchronized void setPublisherSecret(String publisherSecret) {
    }

    public static synchronized void onEnterForeground() {
        Log.d(TAG, "enter foreground " + sAppName + " c2=" + sCustomerC2);
    }

    public static synchronized void onExitForeground() {
        Log.d(TAG, "exit foreground " + sAppName + " c2=" + sCustomerC2);
    }
}
