package com.obdaro.paywall.support.debug;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;

/**
 * The testers' paywall ("debug" service and the DEBUG paywall override): no subscription
 * service behind it, so nobody is logged in and every login is refused; the paywall meters
 * and refuses as the others do.
 */
public class DebugPaywall implements AuthenticationService {

    public DebugPaywall(Clock clock) {
    }

    @Override
    public void logout() {
    }

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        return PaywallAuthData.newBuilder()
                .status(PaywallAuthorization.Status.UNAUTHORIZED)
                .message("Invalid user or password")
                .userOptional(Optional.<PaywallUser>absent())
                .build();
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        return Optional.absent();
    }
}
