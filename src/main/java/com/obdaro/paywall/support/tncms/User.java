/*
 * Holds a paywall user whose JSON keys are mapped by Gson's SerializedName annotations, and which
 * code can also assemble through the fluent Builder. The builder's six values are copied into the
 * private constructor. The constructor leaves authData unset, so it is attached afterwards through
 * the package-private setter.
 */
package com.obdaro.paywall.support.tncms;

import com.google.common.base.MoreObjects;
import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class User implements PaywallUser {
    private String id;
    @SerializedName("screen_name")
    private String screenName;
    @SerializedName("auth_token")
    private String authToken;
    @SerializedName("avatar_url")
    private String avatarUrl;

    private List<String> services;
    @SerializedName("auth_assertion_url")
    private String authorizationUrl;
    /**
     * The constructor never assigns this field, so it remains null until setAuthData is called.
     */
    private AuthData authData;

    private User(Builder builder) {
        id = builder.id;
        screenName = builder.screenName;
        authToken = builder.authToken;
        avatarUrl = builder.avatarUrl;
        // The list reference is stored as given, so later changes the caller makes to that list
        // also appear through getServices.
        services = builder.services;
        authorizationUrl = builder.authorizationUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getScreenName() {
        return screenName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public List<String> getServices() {
        return services;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setExpiration(long newExp) {
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("screenName", screenName)
                .add("authToken", authToken == null ? null : "***")
                .add("avatarUrl", avatarUrl)
                .add("services", services)
                .add("authorizationUrl", authorizationUrl)
                .toString();
    }

    @Override
    public String getName() {
        // Returns the same screen name that getScreenName returns.
        return screenName;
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

    /**
     * Package-private, so only classes in this package can attach auth data to an existing user.
     */
    void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    public static final class Builder {
        private String id;
        private String screenName;
        private String authToken;
        private String avatarUrl;
        private List<String> services;
        private String authorizationUrl;

        /**
         * Private, so builder() is the only way to obtain a Builder.
         */
        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder authToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder avatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public Builder services(List<String> services) {
            this.services = services;
            return this;
        }

        public Builder authorizationUrl(String authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
            return this;
        }

        /**
         * Each call creates a new User from the builder's current values, and any setter that was
         * never called leaves its field null.
         */
        public User build() {
            return new User(this);
        }
    }
}
