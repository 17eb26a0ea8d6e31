/*
 * Holds the token endpoint base, the client id and the product ids that count as a subscription,
 * next to the inherited login duration; the auth service matches active entitlements against
 * getProductIds.
 */
package com.obdaro.paywall.support.mpp;

import com.obdaro.paywall.support.ServiceConfigData;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * MPP service configuration:
 * {@code {"url":"https://…","clientId":"…","productIds":["…"],"loginValidDurationDays":30}}.
 */
public class ConfigData extends ServiceConfigData {
    private String url;
    private String clientId;
    private List<String> productIds = ImmutableList.of();

    public ConfigData(int loginValidDurationDays, String url, String clientId, List<String> productIds) {
        super(loginValidDurationDays);
        this.url = url;
        this.clientId = clientId;
        this.productIds = productIds;
    }

    public String getUrl() {
        return url;
    }

    public String getClientId() {
        return clientId;
    }

    public List<String> getProductIds() {
        // Returns an empty list when the field is null, e.g. when a deserializer skips the
        // initializer or a caller passes null, so a missing list matches no entitlement.
        return productIds == null ? ImmutableList.<String>of() : productIds;
    }
}
