package com.obdaro.paywall.support;

import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.google.common.base.Optional;

/**
 * The answers of the subscription services' authorize(): a subscriber is AUTHORIZED, a refused
 * login or an account without a subscription is UNAUTHORIZED, and a service that can't be
 * reached or answers nonsense is an ERROR.
 */
public enum AuthResults {
    ;

    public static final String INVALID_LOGIN = "Invalid user or password";
    public static final String NO_SUBSCRIPTION = "FAILURE: NO SUBSCRIPTION";

    public static PaywallAuthorization authorized(PaywallUser user) {
        return PaywallAuthData.newBuilder()
                .status(PaywallAuthorization.Status.AUTHORIZED)
                .message("OK")
                .userOptional(Optional.of(user))
                .build();
    }

    public static PaywallAuthorization unauthorized(String message, Optional<PaywallUser> user) {
        return PaywallAuthData.newBuilder()
                .status(PaywallAuthorization.Status.UNAUTHORIZED)
                .message(message)
                .userOptional(user)
                .build();
    }

    public static PaywallAuthorization error(Exception e) {
        return PaywallAuthData.newBuilder()
                .status(PaywallAuthorization.Status.ERROR)
                .message("ERROR: " + e.getMessage())
                .userOptional(Optional.<PaywallUser>absent())
                .build();
    }
}
