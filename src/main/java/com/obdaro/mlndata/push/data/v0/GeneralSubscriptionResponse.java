package com.obdaro.mlndata.push.data.v0;

import com.google.gson.annotations.Expose;

/**
 * The answer of the general (breaking news) push registration: {@code {"token":"…"}}.
 */
public class GeneralSubscriptionResponse {
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
