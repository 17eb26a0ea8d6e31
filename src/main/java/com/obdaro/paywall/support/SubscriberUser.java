/*
 * Holds one logged-in subscriber's id, display name, token and login data as a value with no
 * setters, and builds the user store that the subscription services share. The store's two
 * overrides turn a user into JSON and back with the shared Gson instance, always typed as this
 * class, so what one service writes can be read back as a SubscriberUser. The services build one
 * of these after a successful login and pass it to the store only when the subscription check
 * passes.
 */
package com.obdaro.paywall.support;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.google.common.base.MoreObjects;

import java.io.File;

/**
 * A subscriber logged in through one of the subscription services (PressPlus, MPP, iServices),
 * stored as JSON in the service's user file.
 */
public class SubscriberUser implements PaywallUser {
    private String id;
    private String name;
    private String authToken;
    private AuthData authData;

    public SubscriberUser(String id, String name, String authToken, AuthData authData) {
        this.id = id;
        this.name = name;
        this.authToken = authToken;
        this.authData = authData;
    }

    /**
     * @return a store that keeps the active SubscriberUser in the given file
     */
    public static UserStore createStore(File storage) {
        return new UserStore(storage) {
            @Override
            public PaywallUser converUserFromJson(String json) {
                return Utils.gson().fromJson(json, SubscriberUser.class);
            }

            @Override
            public String converUserToJson(PaywallUser user) {
                return Utils.gson().toJson(user, SubscriberUser.class);
            }
        };
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public AuthData getAuthData() {
        return authData;
    }

    @Override
    public String toString() {
        // Leaves out the token and auth data, so logging a user shows only its id and name.
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .toString();
    }
}
