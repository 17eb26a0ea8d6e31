/*
 * Stand-in for the Amazon A9 / DTB SDK (not served): app registration. It only keeps the
 * registered app key and flags; nothing is sent anywhere.
 */
package com.amazon.device.ads;

public final class AdRegistration {
    private static volatile String appKey;
    private static volatile boolean loggingEnabled;
    private static volatile boolean testMode;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    public static void enableTesting(boolean enable) {
        testMode = enable;
    }
}
