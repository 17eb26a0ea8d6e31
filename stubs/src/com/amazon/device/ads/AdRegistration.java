/*
 * Stand-in for the Amazon A9 / DTB SDK (not served): app registration. An ad service that serves no
 * ads: it keeps nothing and sends nothing anywhere.
 */
package com.amazon.device.ads;

public final class AdRegistration {
    private AdRegistration() {
    }

    public static void setAppKey(String key) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }
}
