package com.obdaro.mlndata.push.data.v1;

import com.google.gson.annotations.Expose;

/**
 * The answer of a channel push (un)subscription: {@code {"endpointArn":"…","subscribed":true}}.
 */
public class PushSubscriptionResponse {
    @Expose
    private String endpointArn;
    @Expose
    private boolean subscribed;

    public String getEndpointArn() {
        return endpointArn;
    }

    public boolean getSubscribed() {
        return subscribed;
    }
}
