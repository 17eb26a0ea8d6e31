/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the MRAID states of an ad.
 */
package com.garrotor.advert;

public enum MRAIDState {
    LOADING,
    DEFAULT
}
