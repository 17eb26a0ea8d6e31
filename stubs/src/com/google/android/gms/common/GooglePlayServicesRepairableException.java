/*
 * Stand-in for Google Play services "common" (not served): thrown when Play services needs a user fix
 * (never, on the stand-in device).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
