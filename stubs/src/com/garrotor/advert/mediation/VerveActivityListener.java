/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): told of the host activity's life cycle.
 */
package com.garrotor.advert.mediation;

public interface VerveActivityListener {
    void onResume();

    void onPause();
}
