/*
 * Logs a subscriber in with two requests. authorize posts a password grant form to get an access
 * token, fetches the subscriber with that token as bearer, and checks the entitlements against the
 * configured product ids. Only a match stores the user, which getAuthorizedUser later reads with
 * the clock and login duration and logout removes. A missing token or subscriber refuses the
 * login; any exception, including a bad url or unreadable JSON, becomes an ERROR result.
 */
package com.obdaro.paywall.support.mpp;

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
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * MPP subscriber login (OAuth password grant):
 * <ol>
 * <li>POST {url}/oauth/token, form grant_type=password, client_id, username, password; 200 answers
 * {@code {"access_token":"…","token_type":"bearer"}}, anything else refuses the login;</li>
 * <li>GET {url}/api/subscriber with "Authorization: Bearer {access_token}" answers
 * {@code {"id":"…","name":"…","entitlements":[{"productId":"…","active":true}]}}; the user is a
 * subscriber if an active entitlement names one of the configured productIds.</li>
 * </ol>
 */
public class MPPAuthService implements AuthenticationService {
    public static final String TAG = MPPAuthService.class.getSimpleName();

    private final ConfigData configData;
    private final UserStore userStore;
    private final Clock clock;
    private final OkHttpClient network;

    public MPPAuthService(ConfigData data, File userStorage, Clock clock, OkHttpClient network) {
        this.configData = Preconditions.checkNotNull(data);
        this.userStore = SubscriberUser.createStore(userStorage);
        this.clock = Preconditions.checkNotNull(clock);
        this.network = Preconditions.checkNotNull(network);
    }

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        PaywallAuthorization result;
        try {
            // Null or empty input is refused before any request is made.
            if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
                result = AuthResults.unauthorized(AuthResults.INVALID_LOGIN, Optional.<PaywallUser>absent());
            } else {
                final HttpUrl baseUrl = HttpUrl.parse(configData.getUrl());
                // An unparsable url throws here, and the catch turns it into an ERROR that names
                // the url.
                Preconditions.checkState(baseUrl != null, "Invalid MPP url %s", configData.getUrl());
                final String token = requestToken(baseUrl, username, password);
                // The subscriber call runs only with a non-empty token, so a refused grant costs
                // one request and a null or empty access_token is treated like a refusal.
                final SubscriberData subscriber = Strings.isNullOrEmpty(token) ? null : requestSubscriber(baseUrl, token);
                // A null subscriber covers both a missing token and a non-2xx subscriber answer,
                // so both read as an invalid login rather than an error.
                if (subscriber == null) {
                    result = AuthResults.unauthorized(AuthResults.INVALID_LOGIN, Optional.<PaywallUser>absent());
                } else {
                    // The access token becomes the user's auth token; the user exists before the
                    // entitlement check so a non-subscriber is still returned in the result.
                    final SubscriberUser user = new SubscriberUser(subscriber.id,
                            Strings.isNullOrEmpty(subscriber.name) ? username : subscriber.name,
                            token, AuthData.createAuthAt(clock.timestamp()));
                    if (hasAuthorizedEntitlement(subscriber)) {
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

    private String requestToken(HttpUrl baseUrl, String username, String password) throws IOException {
        final Request request = new Request.Builder()
                .url(baseUrl.newBuilder().addPathSegment("oauth").addPathSegment("token").build())
                .header("Accept", "application/json")
                .post(new FormBody.Builder()
                        .add("grant_type", "password")
                        .add("client_id", Strings.nullToEmpty(configData.getClientId()))
                        .add("username", username)
                        .add("password", password)
                        .build())
                .build();
        String result = null;
        // The response is closed on every path; only a 2xx answer is parsed, and a body without
        // access_token yields null.
        try (Response response = network.newCall(request).execute()) {
            if (response.isSuccessful()) {
                final TokenData token = Utils.gson().fromJson(response.body().charStream(), TokenData.class);
                result = token == null ? null : token.accessToken;
            }
        }
        return result;
    }

    private SubscriberData requestSubscriber(HttpUrl baseUrl, String token) throws IOException {
        final Request request = new Request.Builder()
                .url(baseUrl.newBuilder().addPathSegment("api").addPathSegment("subscriber").build())
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .build();
        SubscriberData result = null;
        try (Response response = network.newCall(request).execute()) {
            if (response.isSuccessful()) {
                result = Utils.gson().fromJson(response.body().charStream(), SubscriberData.class);
            }
        }
        return result;
    }

    /**
     * Scans entitlements in order and stops at the first non-null, active one whose productId is
     * in the configured list; e.g. [{p1,false},{p2,true}] with productIds [p2] gives true at the
     * second entry, while an empty productIds list refuses every subscriber.
     */
    private boolean hasAuthorizedEntitlement(SubscriberData subscriber) {
        boolean result = false;
        // A missing entitlements key leaves the list null, which counts as no subscription.
        if (subscriber.entitlements != null) {
            for (Entitlement entitlement : subscriber.entitlements) {
                if (entitlement != null && entitlement.active
                        && configData.getProductIds().contains(entitlement.productId)) {
                    result = true;
                    break;
                }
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

    private static class TokenData {
        @SerializedName("access_token")
        private String accessToken;
    }

    private static class SubscriberData {
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        @SerializedName("entitlements")
        private List<Entitlement> entitlements;
    }

    /**
     * A missing active key stays false, so such an entitlement never grants access.
     */
    private static class Entitlement {
        @SerializedName("productId")
        private String productId;
        @SerializedName("active")
        private boolean active;
    }
}
