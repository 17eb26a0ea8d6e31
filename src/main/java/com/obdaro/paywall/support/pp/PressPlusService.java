/*
 * Logs a subscriber in with two requests. authorize posts site id, email and password to get a
 * token and profile, then asks the access path, with that token as bearer, whether the site grants
 * access. Only a yes stores the user, which getAuthorizedUser reads back with the clock and login
 * duration and logout removes. A refused login gives the invalid-login result, a login without
 * access gives the no-subscription result with the user, and any exception becomes ERROR.
 */
package com.obdaro.paywall.support.pp;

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

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Press+ subscriber login:
 * <ol>
 * <li>POST {url}/api/v1/auth, form siteId, email, password; 200 answers
 * {@code {"userId":"…","displayName":"…","token":"…"}}, anything else refuses the login;</li>
 * <li>GET {url}/api/v1/access?siteId=… with "Authorization: Bearer {token}" answers
 * {@code {"hasAccess":true|false}}; only hasAccess true makes the user a subscriber.</li>
 * </ol>
 */
public class PressPlusService implements AuthenticationService {
    public static final String TAG = PressPlusService.class.getSimpleName();

    private final ConfigData configData;
    private final UserStore userStore;
    private final Clock clock;
    private final OkHttpClient network;

    public PressPlusService(ConfigData data, File userStorage, Clock clock, OkHttpClient network) {
        this.configData = Preconditions.checkNotNull(data);
        this.userStore = SubscriberUser.createStore(userStorage);
        this.clock = Preconditions.checkNotNull(clock);
        this.network = Preconditions.checkNotNull(network);
    }

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        PaywallAuthorization result;
        try {
            // Null or empty input is refused without any request.
            if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
                result = AuthResults.unauthorized(AuthResults.INVALID_LOGIN, Optional.<PaywallUser>absent());
            } else {
                final HttpUrl baseUrl = HttpUrl.parse(configData.getUrl());
                // An unreadable url throws here and ends as an ERROR that names the url.
                Preconditions.checkState(baseUrl != null, "Invalid Press+ url %s", configData.getUrl());
                final LoginData login = login(baseUrl, username, password);
                // A null login (non-2xx answer or empty body) and a missing token both count as
                // wrong credentials, and no access check is made.
                if (login == null || Strings.isNullOrEmpty(login.token)) {
                    result = AuthResults.unauthorized(AuthResults.INVALID_LOGIN, Optional.<PaywallUser>absent());
                } else {
                    // The name falls back to what was typed when displayName is empty; the user is
                    // built before the access check so a refused one still returns in the result.
                    final SubscriberUser user = new SubscriberUser(login.userId,
                            Strings.isNullOrEmpty(login.displayName) ? username : login.displayName,
                            login.token, AuthData.createAuthAt(clock.timestamp()));
                    // A failing access request throws IOException after a successful login, so the
                    // result is ERROR rather than NO_SUBSCRIPTION and nothing is stored.
                    if (hasAccess(baseUrl, login.token)) {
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

    /**
     * The typed user name goes out as the email field, and a null site id is sent as an empty
     * string.
     */
    private LoginData login(HttpUrl baseUrl, String username, String password) throws IOException {
        final Request request = new Request.Builder()
                .url(baseUrl.newBuilder().addPathSegment("api").addPathSegment("v1").addPathSegment("auth").build())
                .header("Accept", "application/json")
                .post(new FormBody.Builder()
                        .add("siteId", Strings.nullToEmpty(configData.getSiteId()))
                        .add("email", username)
                        .add("password", password)
                        .build())
                .build();
        LoginData result = null;
        try (Response response = network.newCall(request).execute()) {
            if (response.isSuccessful()) {
                result = Utils.gson().fromJson(response.body().charStream(), LoginData.class);
            }
        }
        return result;
    }

    /**
     * Returns true only for a 2xx answer whose JSON has hasAccess true; any other status, an empty
     * body or a missing key gives false, e.g. a 403 gives false and the login ends as
     * NO_SUBSCRIPTION; the response is closed on every path.
     */
    private boolean hasAccess(HttpUrl baseUrl, String token) throws IOException {
        final Request request = new Request.Builder()
                .url(baseUrl.newBuilder()
                        .addPathSegment("api").addPathSegment("v1").addPathSegment("access")
                        .addQueryParameter("siteId", Strings.nullToEmpty(configData.getSiteId()))
                        .build())
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .build();
        boolean result = false;
        try (Response response = network.newCall(request).execute()) {
            if (response.isSuccessful()) {
                final AccessData access = Utils.gson().fromJson(response.body().charStream(), AccessData.class);
                result = access != null && access.hasAccess;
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

    private static class LoginData {
        @SerializedName("userId")
        private String userId;
        @SerializedName("displayName")
        private String displayName;
        @SerializedName("token")
        private String token;
    }

    private static class AccessData {
        @SerializedName("hasAccess")
        private boolean hasAccess;
    }
}
