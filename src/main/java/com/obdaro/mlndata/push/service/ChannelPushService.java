package com.obdaro.mlndata.push.service;

import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;

import rx.Observable;

/**
 * Subscribes a device's push token to the pushes of one content channel.
 */
public interface ChannelPushService {
    Observable<PushSubscriptionResponse> subscribeToChannel(String token, String channelId);

    Observable<PushSubscriptionResponse> unsubscribeToChannel(String token, String channelId);
}
