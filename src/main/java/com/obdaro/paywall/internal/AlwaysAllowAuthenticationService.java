/*
 * Authentication that accepts everyone: every login succeeds whatever the credentials, and one
 * fixed user is always reported as signed in, so logout has nothing to clear.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;

public class AlwaysAllowAuthenticationService implements AuthenticationService {

    /**
     * Shared user returned by every getAuthorizedUser call; its auth data is marked authorized
     * with a start time of zero milliseconds.
     */
    private static PaywallUser USER = new PaywallUser() {
        @Override
        public String getName() {
            return "NONE";
        }

        @Override
        public String getId() {
            return "0";
        }

        @Override
        public String getAuthToken() {
            return "FAKETOKEN";
        }

        @Override
        public AuthData getAuthData() {
            return AuthData.builder()
                    .authorized(true)
                    .startDateMillis(0L)
                    .build();
        }
    };

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        // Credentials are ignored, and no user is set, so the builder's default leaves the user
        // absent.
        return PaywallAuthData.newBuilder()
                .message("OK")
                .status(PaywallAuthorization.Status.AUTHORIZED)
                .build();
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        return Optional.of(USER);
    }

    @Override
    public void logout() {
    }

}
