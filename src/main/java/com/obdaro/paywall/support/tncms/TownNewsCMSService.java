/*
 * Authenticates a reader against a remote web service and keeps the signed-in user on disk.
 * authorize posts the credentials with HTTP Basic auth built from ConfigData and parses a JSON
 * user on success. It then checks that the user holds an allowed service, stamps the user with the
 * clock's time and saves it as the active user in the file-backed store. getAuthorizedUser and
 * logout then read or clear that same store.
 */
package com.obdaro.paywall.support.tncms;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.util.Set;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TownNewsCMSService implements AuthenticationService {
    private final static String AUTHORIZATION_SUCCESS_MSG = "Authorization Success";
    private final static String AUTHENTICATE_PATH = "/tncms/webservice/v1/user/authenticate/";

    private final ConfigData configData;

    private UserStore userStore;

    private Clock clock;
    private OkHttpClient network;

    public TownNewsCMSService(ConfigData data, File storage, Clock clock, OkHttpClient network) {
        configData = Preconditions.checkNotNull(data);
        userStore = new TNUserStore(storage);
        this.clock = clock;
        this.network = network;
    }

    @Override
    public PaywallAuthorization authorize(String username, String password) {
        PaywallAuthorization authResult;
        try {
            // encodedPath replaces any path on the configured base URL with the fixed endpoint
            // path. A URL that does not parse gives null here, and the resulting exception becomes
            // an ERROR result below.
            HttpUrl authEndpoint = HttpUrl.parse(configData.getUrl())
                    .newBuilder()
                    .encodedPath(AUTHENTICATE_PATH)
                    .build();

            // The secret is decrypted at this point; a failed decryption still yields a
            // placeholder string rather than an exception.
            String basicAuth = Credentials.basic(
                    configData.getWsKey(),
                    configData.getWsSecret());

            RequestBody body = new FormBody.Builder()
                    .add("user", username)
                    .add("password", password)
                    .build();

            Request request = new Request.Builder()
                    .url(authEndpoint)
                    .header("Authorization", basicAuth)
                    .post(body)
                    .build();
            Response response = network.newCall(request).execute();
            User user = null;
            int code = response.code();
            Gson gson = new Gson();
            // Only a 200 response is parsed. Any other status leaves user null and falls through
            // to UNAUTHORIZED, so wrong credentials and server refusals look the same to the
            // caller.
            if (code == java.net.HttpURLConnection.HTTP_OK) {
                user = gson.fromJson(response.body().charStream(), User.class);
            }
            if (user != null && userIsAuthorized(user)) {
                authResult = PaywallAuthData.newBuilder()
                        .status(PaywallAuthorization.Status.AUTHORIZED)
                        .message(AUTHORIZATION_SUCCESS_MSG)
                        .userOptional(Optional.<PaywallUser>of(user))
                        .build();
                // The same user object already placed in the result gets the timestamp, then is
                // persisted so getAuthorizedUser can return it later.
                AuthData authData = AuthData.createAuthAt(clock.timestamp());
                user.setAuthData(authData);
                userStore.setActiveUser(user);
            } else {
                authResult = PaywallAuthData.newBuilder()
                        .message("Invalid user or password")
                        .status(PaywallAuthorization.Status.UNAUTHORIZED)
                        .userOptional(Optional.<PaywallUser>absent())
                        .build();
            }
        } catch (Exception ex) {
            // Network failures, bad JSON and any other exception all end here as ERROR, carrying
            // the exception's message.
            authResult = PaywallAuthData.newBuilder()
                    .message(ex.getMessage())
                    .status(PaywallAuthorization.Status.ERROR)
                    .userOptional(Optional.<PaywallUser>absent())
                    .build();
        }
        return authResult;
    }

    /**
     * Authorized when the user's services and the configured services share at least one name. For
     * example, configured [a, b] and user [b] intersect in {b}, so the result is true; an empty
     * configured list rejects every user.
     */
    private boolean userIsAuthorized(User user) {
        Set<String> serverSet = Sets.newHashSet(configData.getAuthorizedServices());
        Set<String> userSet = Sets.newHashSet(user.getServices());
        return !Sets.intersection(userSet, serverSet).isEmpty();
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    }

    @Override
    public void logout() {
        userStore.removeUser();
    }

    private class TNUserStore extends UserStore {
        private TNUserStore(File storage) {
            super(storage);
        }

        /**
         * Serializes with User.class as the declared type so the stored JSON carries this
         * service's user fields, and reading back always builds a User.
         */
        @Override
        public String converUserToJson(PaywallUser user) {
            Gson gson = Utils.gson();
            return gson.toJson(user, User.class);
        }

        @Override
        public PaywallUser converUserFromJson(String user) {
            Gson gson = Utils.gson();
            return gson.fromJson(user, User.class);
        }
    }
}
