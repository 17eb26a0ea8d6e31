package com.obdaro.paywall;

public interface PaywallUser {

    /**
     * @return name to the SSO registered user
     */
    String getName();
    /**
     * @return SSO registered user ID
     */
    String getId();
    /**
     * @return SSO authorization token, if it was returned
     */
    String getAuthToken();

    /**
     * @return data to verify and use when checking subscriber status
     */
    AuthData getAuthData();
}
