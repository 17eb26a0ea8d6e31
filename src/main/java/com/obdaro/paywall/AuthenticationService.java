package com.obdaro.paywall;

import com.google.common.base.Optional;

public interface AuthenticationService {

    /**
     * User is "logged out" so the provider can discard any saved user object.
     */
    void logout();

    /**
     * Attempt to authorize against the provider service.
     *
     * @param username Username/ID of the user
     * @param password Password/token for the user
     * @return A PaywallAuthorization object for the result of the authorization attempt
     */
    PaywallAuthorization authorize(String username, String password);

    /**
     * Return the user object if a user has been logged in and authorized
     *
     * @return an optional user
     */
    Optional<PaywallUser> getAuthorizedUser();
}
