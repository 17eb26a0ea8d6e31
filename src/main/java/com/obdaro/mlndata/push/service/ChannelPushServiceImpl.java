/*
 * Sends channel push subscribe and unsubscribe requests through one shared post helper. The helper
 * checks the token and channel id, builds the url under the configured base, serializes a JSON
 * body with Gson, runs it through OkNetwork and decodes the answer. Missing arguments come back as
 * an error Observable instead of a thrown exception.
 */
package com.obdaro.mlndata.push.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;

/**
 * The channel push registration on host PUSH_CHANNEL_REGISTRATION_HOST:
 * POST https://{host}/push/v1/subscribe (or /unsubscribe) with the JSON body
 * {@code {"appId":"…","token":"…","channelId":"…","platform":"android"}}, answered by
 * {@code {"endpointArn":"…","subscribed":true|false}}.
 */
public class ChannelPushServiceImpl implements ChannelPushService {
    public static final String TAG = ChannelPushServiceImpl.class.getSimpleName();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String PLATFORM = "android";

    private final OkNetwork network;
    private final HttpUrl baseUrl;
    private final String appId;

    /**
     * @param channelRegHost a host name (https is used), or a full base url
     */
    public ChannelPushServiceImpl(OkNetwork network, String channelRegHost, String appId) {
        this.network = Preconditions.checkNotNull(network);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(channelRegHost), "A channel registration host is required");
        final String host = channelRegHost.trim();
        // A value containing "://" is parsed as a full url, so another scheme, a port or a base
        // path can be given. A bare host gets https with the default port.
        this.baseUrl = host.contains("://")
                ? HttpUrl.parse(host)
                : new HttpUrl.Builder().scheme("https").host(host).build();
        // HttpUrl.parse returns null for an unparsable url, and this check turns that into an
        // IllegalArgumentException. An invalid bare host already fails inside
        // HttpUrl.Builder.host.
        Preconditions.checkArgument(baseUrl != null, "Invalid channel registration host %s", channelRegHost);
        this.appId = appId;
    }

    @Override
    public Observable<PushSubscriptionResponse> subscribeToChannel(String token, String channelId) {
        return post("subscribe", token, channelId);
    }

    @Override
    public Observable<PushSubscriptionResponse> unsubscribeToChannel(String token, String channelId) {
        return post("unsubscribe", token, channelId);
    }

    private Observable<PushSubscriptionResponse> post(String action, String token, String channelId) {
        // A null or empty value never reaches the network. The error is delivered to the
        // subscriber instead.
        if (Strings.isNullOrEmpty(token) || Strings.isNullOrEmpty(channelId)) {
            return Observable.error(new IllegalArgumentException(
                    "A push token and a channel id are required to " + action));
        }
        final HttpUrl url = baseUrl.newBuilder()
                .addPathSegment("push")
                .addPathSegment("v1")
                .addPathSegment(action)
                .build();
        final String json = RxDataUtils.gson().toJson(new ChannelRequest(appId, token, channelId));
        final Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .build();
        // RxDataUtils.responseAsType turns the network result into a PushSubscriptionResponse for
        // the caller.
        return network.execute(request)
                .compose(RxDataUtils.responseAsType(PushSubscriptionResponse.class));
    }

    private static class ChannelRequest {
        @Expose
        private final String appId;
        @Expose
        private final String token;
        @Expose
        private final String channelId;
        /**
         * Set inline, so every request names the Android platform and callers cannot change it.
         */
        @Expose
        private final String platform = PLATFORM;

        private ChannelRequest(String appId, String token, String channelId) {
            this.appId = appId;
            this.token = token;
            this.channelId = channelId;
        }
    }
}
