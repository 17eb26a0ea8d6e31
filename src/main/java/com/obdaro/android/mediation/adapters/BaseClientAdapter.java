package com.obdaro.android.mediation.adapters;

import android.app.Activity;

/**
 * An ad network client driven by a mediator.
 * <p>
 * Life cycle: UNCONFIGURED --configure()--> UNINITIALIZED --initialize()--> READY;
 * READY --request--> BUSY --answer--> READY; destroy() returns to UNCONFIGURED.
 */
public interface BaseClientAdapter {

    enum AdapterState {
        UNCONFIGURED,
        UNINITIALIZED,
        BUSY,
        READY
    }

    enum AdResponse {
        FILLED,
        NOT_FILLED,
        ERROR
    }

    void configure();

    void initialize(Activity activity);

    AdapterState getState();

    void resume();

    void pause();

    void destroy();

    String getDebugId();

    String getDescription();
}
