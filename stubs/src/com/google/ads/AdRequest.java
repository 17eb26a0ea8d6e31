/*
 * Stand-in for the legacy Google AdMob SDK (not served): only the Gender values are used.
 */
package com.google.ads;

public final class AdRequest {
    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    /**
     * Private here, so this stub cannot be built; the legacy AdMob AdRequest has a public
     * constructor.
     */
    private AdRequest() {
    }
}
