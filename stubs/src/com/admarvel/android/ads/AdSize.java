/*
 * Stand-in for the AdMarvel SDK (not served): the banner heights the app asks for.
 */
package com.admarvel.android.ads;

public enum AdSize {
    HEIGHT_AUTO,
    HEIGHT_250
}
