/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): implemented by an activity that hosts mediated Verve ads.
 */
package com.garrotor.advert.mediation;

public interface VerveAdHandler {
    void setVerveActivityListener(VerveActivityListener listener);
}
