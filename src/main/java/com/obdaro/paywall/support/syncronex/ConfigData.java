/*
 * Holds the settings for the subscription service: the base URL that requests are built from, the
 * product codes that count as an authorizing subscription, and the login validity period kept by
 * the parent class. Instances come from a constructor, from Gson through the serialized names
 * "url" and "productIds", or from the Builder. newBuilder(copy) seeds a Builder from an existing
 * instance so that a single value can be changed.
 */
package com.obdaro.paywall.support.syncronex;

import com.obdaro.paywall.support.ServiceConfigData;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings({
        "WeakerAccess",
})
public class ConfigData extends ServiceConfigData {
    @SerializedName("url")
    private String baseUrl;

    // Starts as an empty list, so an instance made with only a duration has no authorized products
    // rather than a null list.
    @SerializedName("productIds")
    private List<String> authorizedProductIds = ImmutableList.of();

    protected ConfigData(int loginValidDurationDays) {
        super(loginValidDurationDays);
    }

    public ConfigData(int loginValidDurationDays, String baseUrl, List<String> authorizedProductIds) {
        super(loginValidDurationDays);
        this.baseUrl = baseUrl;
        this.authorizedProductIds = authorizedProductIds;
    }

    private ConfigData(Builder builder) {
        super(builder.loginValidDurationDays);
        baseUrl = builder.baseUrl;
        authorizedProductIds = builder.authorizedProductIds;
    }

    // Passes a fixed 100 as the login validity period and authorizes exactly one product code.
    ConfigData(String baseUrl, String productCode) {
        super(100);
        this.baseUrl = baseUrl;
        authorizedProductIds = ImmutableList.of(productCode);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    // The copy shares the same product list reference; the list itself is not copied.
    public static Builder newBuilder(ConfigData copy) {
        Builder builder = new Builder();
        builder.baseUrl = copy.baseUrl;
        builder.authorizedProductIds = copy.authorizedProductIds;
        builder.loginValidDurationDays = copy.getLoginValidDurationDays();
        return builder;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public List<String> getAuthorizedProductIds() {
        return authorizedProductIds;
    }

    public static final class Builder {
        private String baseUrl;
        private List<String> authorizedProductIds;
        private int loginValidDurationDays;

        private Builder() {
        }

        public Builder baseUrl(String val) {
            baseUrl = val;
            return this;
        }

        public Builder loginValidDurationDays(int days) {
            loginValidDurationDays = days;
            return this;
        }

        public Builder authorizedProductIds(List<String> val) {
            authorizedProductIds = val;
            return this;
        }

        /**
         * Any value never set stays at its default: a null URL, a null product list and zero days.
         */
        public ConfigData build() {
            return new ConfigData(this);
        }
    }
}
