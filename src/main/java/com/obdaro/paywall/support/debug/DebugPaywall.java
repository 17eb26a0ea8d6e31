package com.obdaro.paywall.support.debug;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * The testers' paywall ("debug" service and the DEBUG paywall override): no subscription
 * service behind it, nobody is logged in at start, and only the fixed test account
 * {@value #DEBUG_USERNAME} / {@value #DEBUG_PASSWORD} logs in, for one day, in memory.
 */
public class DebugPaywall implements AuthenticationService {
    public static final String DEBUG_USERNAME = "debug";
    public static final String DEBUG_PASSWORD = "debug";
    private static final int LOGIN_VALID_DURATION_DAYS = 1;

    private final Clock clock;
    private DebugUser user;

    public DebugPaywall(Clock clock) {
        this.clock = Preconditions.checkNotNull(clock);
    }

    @Override
    public synchronized void logout() {
        user = null;
    }

    @Override
    public synchronized PaywallAuthorization authorize(String username, String password) {
        final PaywallAuthorization result;
        if (DEBUG_USERNAME.equals(username) && DEBUG_PASSWORD.equals(password)) {
            user = new DebugUser(username, AuthData.createAuthAt(clock.timestamp()));
            result = PaywallAuthData.newBuilder()
                    .status(PaywallAuthorization.Status.AUTHORIZED)
                    .message("OK")
                    .userOptional(Optional.<PaywallUser>of(user))
                    .build();
        } else {
            result = PaywallAuthData.newBuilder()
                    .status(PaywallAuthorization.Status.UNAUTHORIZED)
                    .message("Invalid user or password")
                    .userOptional(Optional.<PaywallUser>absent())
                    .build();
        }
        return result;
    }

    @Override
    public synchronized Optional<PaywallUser> getAuthorizedUser() {
        if (user != null && !user.getAuthData().isValidNow(clock, LOGIN_VALID_DURATION_DAYS)) {
            user = null;
        }
        return Optional.<PaywallUser>fromNullable(user);
    }

    private static class DebugUser implements PaywallUser {
        private final String name;
        private final AuthData authData;

        private DebugUser(String name, AuthData authData) {
            this.name = name;
            this.authData = authData;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getId() {
            return name;
        }

        @Override
        public String getAuthToken() {
            return "debug-token";
        }

        @Override
        public AuthData getAuthData() {
            return authData;
        }
    }
}
