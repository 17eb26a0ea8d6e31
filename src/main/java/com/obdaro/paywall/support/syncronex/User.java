/*
 * Represents a logged-in subscriber: the subscriber record from the service, the Basic token used
 * for later product lookups, and the auth time set after a successful authorization. The builder
 * sets only the record and the token, so getAuthData returns null until setAuthData is called.
 */
package com.obdaro.paywall.support.syncronex;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;

public class User implements PaywallUser {
    private UserData user;
    private String authToken;
    private AuthData authData;

    private User(Builder builder) {
        user = builder.user;
        authToken = builder.token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override public AuthData getAuthData() {
        return authData;
    }

    /**
     * Package-private, so only code in this package, such as SyncronexService after a successful
     * check, stamps the login time.
     */
    void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    public UserData getUser() {
        return user;
    }

    /**
     * Null when no subscriber record is attached, as with a user built without one; getId behaves
     * the same way.
     */
    @Override public String getName() {
        return (user == null)? null : user.getUserName();
    }

    @Override public String getId() {
        return (user == null)? null : user.getId();
    }

    @Override public String getAuthToken() {
        return authToken;
    }

    public static final class Builder {
        private UserData user;
        private String token;

        private Builder() {
        }

        public Builder user(UserData user) {
            this.user = user;
            return this;
        }

        public Builder authToken(String token) {
            this.token = token;
            return this;
        }

        public User build() {
            return new User(this);
        }
    }
}
