package com.obdaro.mlndata.push.service;

import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;

import rx.Observable;

/**
 * Registers a device's push token for the app's general (breaking news) pushes.
 */
public interface GeneralPushService {
    Observable<GeneralSubscriptionResponse> subscribeToGeneral(String token);

    Observable<GeneralSubscriptionResponse> unsubscribeFromGeneral(String token);
}
