package com.obdaro.paywall;

import com.google.common.base.Optional;

public interface PaywallAuthorization {

    /**
     * @return authorization status
     */
    Status getStatus();

    /**
     * @return message describing the status or specifying the error
     */
    String getMessage();

    /**
     * @return an optional paywall user
     */
    Optional<PaywallUser> getUser();

    enum Status {

        AUTHORIZED,
        UNAUTHORIZED,
        ERROR
    }
}
