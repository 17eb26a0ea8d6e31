/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): told when an ad leaves the app.
 */
package com.garrotor.advert;

public interface OnLeaveApplicationListener {
    void onLeaveApplication();
}
