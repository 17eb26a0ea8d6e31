/*
 * Logs a subscriber in with one JSON POST and keeps the result. authorize checks the input, posts
 * site code, user name and password to the Authenticate path under the configured base url, and
 * turns the parsed answer into a PaywallAuthorization through AuthResults. Only an active
 * subscription writes the user into the store, which getAuthorizedUser reads back with the clock
 * and the configured login duration, and which logout clears. Any exception during authorize,
 * including a bad url, becomes an ERROR result instead of leaving the method.
 */
package com.obdaro.paywall.support.iservices;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.paywall.support.AuthResults;
import com.obdaro.paywall.support.SubscriberUser;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * iServices subscriber login: POST {url}/Authenticate with the JSON body
 * {@code {"siteCode":"…","userName":"…","password":"…"}}; 200 answers
 * {@code {"authenticated":true,"accountId":"…","name":"…","token":"…","subscriptionActive":true}}.
 * The user is a subscriber only if both flags are true; any other status refuses the login.
 */
public class IServicesAuthService implements AuthenticationService {
    public static final String TAG = IServicesAuthService.class.getSimpleName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final ConfigData configData;
    private final UserStore userStore;
    private final Clock clock;
    private final OkHttpClient network;

    public IServicesAuthService(ConfigData data, File userStorage, Clock clock, OkHttpClient network) {
        this.configData = Preconditions.checkNotNull(data);
        this.userStore = SubscriberUser.createStore(userStorage);
        this.clock = Preconditions.checkNotNull(clock);
        this.network = Preconditions.checkNotNull(network);
    }

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        PaywallAuthorization result;
        try {
            // Null or empty credentials are refused at once with no request, e.g. authorize("",
            // "x") gives UNAUTHORIZED with the invalid-login message.
            if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
                result = AuthResults.unauthorized(AuthResults.INVALID_LOGIN, Optional.<PaywallUser>absent());
            } else {
                final HttpUrl baseUrl = HttpUrl.parse(configData.getUrl());
                // HttpUrl.parse returns null for a url it can't read; checkState then throws
                // IllegalStateException, which the catch turns into an ERROR whose message names
                // the url, so a null never reaches authenticate.
                Preconditions.checkState(baseUrl != null, "Invalid iServices url %s", configData.getUrl());
                final AuthenticationData auth = authenticate(baseUrl, username, password);
                // A null answer comes from a non-2xx status or an empty body; it and authenticated
                // false both read as wrong credentials.
                if (auth == null || !auth.authenticated) {
                    result = AuthResults.unauthorized(AuthResults.INVALID_LOGIN, Optional.<PaywallUser>absent());
                } else {
                    // The user is built before the subscription check so a non-subscriber still
                    // comes back in the result; an empty name falls back to the typed user name,
                    // and the login time comes from the injected clock.
                    final SubscriberUser user = new SubscriberUser(auth.accountId,
                            Strings.isNullOrEmpty(auth.name) ? username : auth.name,
                            auth.token, AuthData.createAuthAt(clock.timestamp()));
                    if (auth.subscriptionActive) {
                        // Stored before returning so getAuthorizedUser sees the login; the
                        // no-subscription branch never stores, leaving any earlier stored user as
                        // it was.
                        userStore.setActiveUser(user);
                        result = AuthResults.authorized(user);
                    } else {
                        result = AuthResults.unauthorized(AuthResults.NO_SUBSCRIPTION, Optional.<PaywallUser>of(user));
                    }
                }
            }
        } catch (Exception e) {
            result = AuthResults.error(e);
        }
        return result;
    }

    private AuthenticationData authenticate(HttpUrl baseUrl, String username, String password) throws IOException {
        // The private request class makes Gson write exactly the three keys; a null site code is
        // sent as an empty string.
        final String body = Utils.gson().toJson(new AuthenticationRequest(
                Strings.nullToEmpty(configData.getSiteCode()), username, password));
        final Request request = new Request.Builder()
                .url(baseUrl.newBuilder().addPathSegment("Authenticate").build())
                .header("Accept", "application/json")
                .post(RequestBody.create(JSON, body))
                .build();
        AuthenticationData result = null;
        // try-with-resources closes the response on every path, including a failed parse; an
        // IOException from execute propagates to the catch in authorize.
        try (Response response = network.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // A 2xx body that is not valid JSON for AuthenticationData throws from Gson and
                // ends as ERROR, not UNAUTHORIZED.
                result = Utils.gson().fromJson(response.body().charStream(), AuthenticationData.class);
            }
        }
        return result;
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    }

    @Override
    public void logout() {
        userStore.removeUser();
    }

    private static class AuthenticationRequest {
        @SerializedName("siteCode")
        private final String siteCode;
        @SerializedName("userName")
        private final String userName;
        @SerializedName("password")
        private final String password;

        private AuthenticationRequest(String siteCode, String userName, String password) {
            this.siteCode = siteCode;
            this.userName = userName;
            this.password = password;
        }
    }

    /**
     * Missing boolean keys stay false, so an answer without subscriptionActive counts as no
     * subscription.
     */
    private static class AuthenticationData {
        @SerializedName("authenticated")
        private boolean authenticated;
        @SerializedName("accountId")
        private String accountId;
        @SerializedName("name")
        private String name;
        @SerializedName("token")
        private String token;
        @SerializedName("subscriptionActive")
        private boolean subscriptionActive;
    }
}
