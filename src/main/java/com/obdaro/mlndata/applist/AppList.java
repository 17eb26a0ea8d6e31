/*
 * Fetches the apps tied to an email and password. It posts the credentials as a JSON body to a
 * fixed endpoint, parses the reply as a LoginResponse and emits each AppDescription one at a time.
 * Any failure along the way, in the network or in parsing, reaches subscribers as a
 * LoginFailedException wrapping the cause.
 */
package com.obdaro.mlndata.applist;

import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.applist.data.LoginResponse;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.functions.Func1;

public class AppList {
    private static final String BASE_APP_LOGIN_URL = "https://ws.appdirectory.example/mln_apps/1/get_apps_for_email";

    public static Observable<AppDescription> getApps(OkNetwork network,
                                                     @NotNull String username,
                                                     @NotNull String password) {
        // A null or empty username throws IllegalArgumentException before any request is built;
        // the password is not checked.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(username));
        Request request = new Request.Builder()
                .url(HttpUrl.parse(BASE_APP_LOGIN_URL))
                .post(AuthRequest.from(RxDataUtils.gson(), username, password))
                .build();
        return network.execute(request)
                .compose(RxDataUtils.responseAsType(LoginResponse.class))
                .flatMap(new Func1<LoginResponse, Observable<AppDescription>>() {
                    @Override
                    public Observable<AppDescription> call(LoginResponse loginResponse) {
                        return Observable.from(loginResponse.getApps());
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends AppDescription>>() {
                    @Override
                    public Observable<? extends AppDescription> call(Throwable throwable) {
                        return Observable.error(new LoginFailedException("Unable to get app list", throwable));
                    }
                })
                ;
    }

    /**
     * Reaches callers through onError rather than being thrown, and only this package can
     * construct it.
     */
    public static class LoginFailedException extends Exception {

        LoginFailedException(String s, Throwable throwable) {
            super(s,throwable);
        }

    }

    /**
     * The SerializedName values set the JSON keys, so an instance serializes to an object with
     * email and pw fields.
     */
    private static class AuthRequest {
        @Expose
        @SerializedName("email")
        String username;

        @Expose
        @SerializedName("pw")
        String password;

        /**
         * Serializes with the shared Gson and labels the body application/json.
         */
        private static RequestBody from(Gson gson, String username, String password) {
            AuthRequest request = new AuthRequest(username, password);
            String bodyString = gson.toJson(request);
            return RequestBody.create(MediaType.parse("application/json"), bodyString);
        }

        private AuthRequest(String username, String password) {
            this.username = username;
            this.password = password;
        }

    }
}
