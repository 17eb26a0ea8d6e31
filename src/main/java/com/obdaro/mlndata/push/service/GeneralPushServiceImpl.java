/*
 * Sends subscribe and unsubscribe requests for a device's push token to the configured
 * registration url, and parses each answer into a GeneralSubscriptionResponse. Both public methods
 * go through one private post step. That step builds the form body, posts it through OkNetwork and
 * hands the response to RxDataUtils.responseAsType. The url and app id are fixed at construction.
 */
package com.obdaro.mlndata.push.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import rx.Observable;

/**
 * The general push registration of setting PUSH_REGISTRATION_URL:
 * POST {url} with form fields action=subscribe|unsubscribe, appId, token, platform=android,
 * answered by {@code {"token":"…"}}.
 */
public class GeneralPushServiceImpl implements GeneralPushService {
    public static final String TAG = GeneralPushServiceImpl.class.getSimpleName();

    private static final String PLATFORM = "android";

    private final OkNetwork network;
    private final HttpUrl registrationUrl;
    private final String appId;

    public GeneralPushServiceImpl(OkNetwork network, String pushRegUrl, String appId) {
        this.network = Preconditions.checkNotNull(network);
        // Trimming and nullToEmpty let a null or padded setting reach HttpUrl.parse; an empty or
        // unparseable value yields null, which the next check rejects, quoting the raw setting.
        this.registrationUrl = HttpUrl.parse(Strings.nullToEmpty(pushRegUrl).trim());
        Preconditions.checkArgument(registrationUrl != null, "Invalid push registration url %s", pushRegUrl);
        // May be null; post then sends an empty appId field.
        this.appId = appId;
    }

    @Override
    public Observable<GeneralSubscriptionResponse> subscribeToGeneral(String token) {
        return post("subscribe", token);
    }

    @Override
    public Observable<GeneralSubscriptionResponse> unsubscribeFromGeneral(String token) {
        return post("unsubscribe", token);
    }

    private Observable<GeneralSubscriptionResponse> post(String action, String token) {
        // A missing token comes out through the returned Observable's onError instead of being
        // thrown, so callers handle it like a failed request.
        if (Strings.isNullOrEmpty(token)) {
            return Observable.error(new IllegalArgumentException("A push token is required to " + action));
        }
        final FormBody body = new FormBody.Builder()
                .add("action", action)
                .add("appId", Strings.nullToEmpty(appId))
                .add("token", token)
                .add("platform", PLATFORM)
                .build();
        final Request request = new Request.Builder()
                .url(registrationUrl)
                .post(body)
                .build();
        return network.execute(request)
                .compose(RxDataUtils.responseAsType(GeneralSubscriptionResponse.class));
    }
}
