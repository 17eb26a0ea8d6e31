/*
 * Stand-in for the MoPub SDK (not served): the error codes custom events report.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE
}
