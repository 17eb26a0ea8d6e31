/*
 * Authenticates readers against a subscriber service over HTTP and keeps the authorized reader in
 * a file-backed store. authorize turns the credentials into a Basic token and fetches the
 * subscriber record to prove the login. It then fetches the subscriber's products and accepts the
 * user only if one product code is in the configured list. On construction, a stored user still
 * within the login validity period is checked again the same way and removed on failure.
 * getAuthorizedUser and logout only read or clear the store.
 */
package com.obdaro.paywall.support.syncronex;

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
import com.google.common.collect.ImmutableList;
import com.google.common.io.BaseEncoding;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SyncronexService implements AuthenticationService {
    /**
     * Filled with the Base64 token to form the value of the HTTP Basic Authorization header.
     */
    private static final String AUTH_HEADER_FORMAT = "Basic %s";
    private Clock clock;
    private UserStore userStore;
    private OkHttpClient network;
    private ConfigData configData;
    private final HttpUrl baseUrl;

    public SyncronexService(
            ConfigData configData,
            File storagePath,
            Clock clock,
            OkHttpClient network
    ) {
        this.configData= configData;
        userStore = new SyncronexUserStore(storagePath);
        this.clock = clock;
        this.network = network;

        // Parsed once, so each request URL is built by appending path segments to it.
        baseUrl = HttpUrl.parse(configData.getBaseUrl());

        // Runs a network request during construction. A stored user whose subscription can no
        // longer be found is logged out before the service is used, and this includes the case
        // where the products request fails.
        Optional<PaywallUser> activeUser = userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
        if (activeUser.isPresent()) {
            User user = (User) activeUser.get();
            boolean isUserAuthorized = validateUserAuthorization(user);
            if (!isUserAuthorized) {
                logout();
            }
        }
    }

    /**
     * There are four outcomes. AUTHORIZED with the user when both the login and the product check
     * pass. UNAUTHORIZED with the user and "FAILURE: NO SUBSCRIPTION" when the login passes but no
     * product matches. UNAUTHORIZED with no user and "FAILURE" when the subscriber request returns
     * 400 or more. ERROR with the exception message for anything thrown, such as a network failure
     * on the login request.
     */
    @Override public PaywallAuthorization authorize(String username, String password) {
        PaywallAuthorization result;
        try {
            String authToken = generateAuthToken(username, password);
            Optional<User> authenticatedUser = authenticateUser(username, authToken);
            boolean isUserAuthorized = false;
            if (authenticatedUser.isPresent()) {
                isUserAuthorized = validateUserAuthorization(authenticatedUser.get());
            }

            if (authenticatedUser.isPresent()) {
                User user = authenticatedUser.get();
                if (isUserAuthorized) {
                    // The auth time is stamped before the user is stored, so the store can later
                    // measure the login validity period from it.
                    AuthData authData = AuthData.createAuthAt(clock.timestamp());
                    user.setAuthData(authData);
                    userStore.setActiveUser(user);
                    result = PaywallAuthData.newBuilder()
                            .message("OK")
                            .userOptional(Optional.<PaywallUser>of(user))
                            .status(PaywallAuthorization.Status.AUTHORIZED)
                            .build();
                } else {
                    result = PaywallAuthData.newBuilder()
                            .message("FAILURE: NO SUBSCRIPTION")
                            .userOptional(Optional.<PaywallUser>of(user))
                            .status(PaywallAuthorization.Status.UNAUTHORIZED)
                            .build();
                }
            } else {
                result = PaywallAuthData.newBuilder()
                        .message("FAILURE")
                        .userOptional(Optional.<PaywallUser>absent())
                        .status(PaywallAuthorization.Status.UNAUTHORIZED)
                        .build();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = PaywallAuthData.newBuilder()
                    .message("ERROR: " + e.getMessage())
                    .userOptional(Optional.<PaywallUser>absent())
                    .status(PaywallAuthorization.Status.ERROR)
                    .build();
        }
        return result;
    }

    // DO NOT call this with an unverified user. It assumes the password for the
    // given credentials has been validated.
    private boolean validateUserAuthorization(User authenticatedUser) {
        Preconditions.checkNotNull(authenticatedUser);
        // Subscription lookup failures come back as an empty list, which makes this return false
        // rather than throw.
        List<ProductSubscriptionEntry> subscriptionEntries = getUserSubscriptions(authenticatedUser);
        // does this user have the product we're expecting? regardless of renewal status?
        return listContainsValidSubscription(subscriptionEntries, configData.getAuthorizedProductIds());
    }

    // Straight linear search for any entry whose product code is authorized.
    private boolean listContainsValidSubscription(
            List<ProductSubscriptionEntry> subscriptionEntries,
            List<String> authorizedProductIds) {
        boolean result = false;
        // Example: with authorized ids ["A","B"] and entries whose codes are "X" then "B", the
        // check fails for "X", succeeds for "B", and the loop stops there. An empty entry list
        // gives false.
        for (ProductSubscriptionEntry subscriptionEntry : subscriptionEntries) {
            if (authorizedProductIds.contains(subscriptionEntry.getProductCode())) {
                result = true;
                break;
            }
        }
        return result;
    }

    private List<ProductSubscriptionEntry> getUserSubscriptions(User authenticatedUser) {
        // Starts empty, so a status of 400 or more, an IOException, or a null or empty body all
        // yield an empty immutable list.
        List<ProductSubscriptionEntry> results = ImmutableList.of();
        Preconditions.checkNotNull(authenticatedUser);
        // The lookup uses the username from the subscriber record returned at login, together with
        // the user's stored token, so it also works for a user reloaded from the store.
        HttpUrl userUrl = getHttpUrlForSubscriberProducts(baseUrl, authenticatedUser.getUser().getUserName());

        Request request = new Request.Builder()
                .url(userUrl)
                .header("Authorization", String.format(AUTH_HEADER_FORMAT, authenticatedUser.getAuthToken()))
                .header("Accept", "application/json")
                .build();
        try {
            Response response = network.newCall(request)
                    .execute();
            if (response.code() < 400) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ProductSubscriptionEntry objects rather than maps.
                Type listType = new TypeToken<List<ProductSubscriptionEntry>>() {}.getType();
                Gson gson = Utils.gson();
                List<ProductSubscriptionEntry> entries = gson.fromJson(response.body()
                        .charStream(), listType);
                if (entries != null && !entries.isEmpty()) {
                    results = ImmutableList.copyOf(entries);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * For username "ann" this appends api/svcs/subscribers/ann to the base URL path;
     * addPathSegment encodes the name so it stays a single segment.
     */
    private static HttpUrl getHttpUrlForSubscriberInfo(HttpUrl baseUrl, String username) {
        return baseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("svcs")
                .addPathSegment("subscribers")
                .addPathSegment(username)
                .build();
    }

    /**
     * Same path as the subscriber info URL, with a final "products" segment.
     */
    private static HttpUrl getHttpUrlForSubscriberProducts(HttpUrl baseUrl, String username) {
        return baseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("svcs")
                .addPathSegment("subscribers")
                .addPathSegment(username)
                .addPathSegment("products")
                .build();
    }

    /**
     * Any status below 400 counts as a successful login, and the body is read as the subscriber
     * record. An IOException propagates to authorize, which reports it as ERROR.
     */
    private Optional<User> authenticateUser(String username, String authToken) throws IOException {
        HttpUrl userUrl = getHttpUrlForSubscriberInfo(baseUrl, username);
        Request request = new Request.Builder()
                .url(userUrl)
                .header("Authorization", String.format(AUTH_HEADER_FORMAT, authToken))
                .header("Accept", "application/json")
                .build();

        User authenticatedUser = null;
        Response response = network.newCall(request)
                .execute();
        if (response.code() < 400) {
            Gson gson = Utils.gson();
            UserData data = gson.fromJson(response.body()
                    .charStream(), UserData.class);
            authenticatedUser = User.newBuilder()
                    .user(data)
                    .authToken(authToken)
                    .build();
        }
        return Optional.fromNullable(authenticatedUser);
    }

    /**
     * For "ann" and "pw", the bytes of "ann:pw" encode to "YW5uOnB3", which is sent as "Basic
     * YW5uOnB3". getBytes uses the platform default charset.
     */
    private String generateAuthToken(String username, String password) {
        return BaseEncoding.base64().encode((username + ":" + password).getBytes());
    }

    /**
     * Reads only the store; no network check is made here.
     */
    @Override public Optional<PaywallUser> getAuthorizedUser() {
        return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    }

    @Override public void logout() {
        userStore.removeUser();
    }

    /**
     * An inner class, so the store can persist this service's User type. Both conversions go
     * through Gson as User, so the stored JSON holds the subscriber record, token and auth data
     * together.
     */
    private class SyncronexUserStore extends UserStore {
        public SyncronexUserStore(File storage) {
            super(storage);
        }

        @Override public String converUserToJson(PaywallUser user) {
            Gson gson = Utils.gson();
            return gson.toJson(user, User.class);
        }

        @Override public PaywallUser converUserFromJson(String user) {
            Gson gson = Utils.gson();
            return gson.fromJson(user, User.class);
        }

    }
}
