/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): marker for per-network extras.
 */
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
