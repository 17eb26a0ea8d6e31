/*
 * Models one product subscription from the JSON array returned by the subscriber products
 * endpoint. Gson maps the keys "userName", "expirationTime", "iD" and "productCode" onto the
 * fields. Instances are read-only after build, and newBuilder(copy) starts a builder holding every
 * field of an existing entry so an altered copy can be made.
 */
package com.obdaro.paywall.support.syncronex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductSubscriptionEntry {
    @SerializedName("userName")
    @Expose
    private String userName;
    /**
     * Kept as the raw string from the response; nothing here parses it, and the authorization
     * check in SyncronexService reads only the product code.
     */
    @SerializedName("expirationTime")
    @Expose
    private String expirationTime;
    /**
     * The JSON key is spelled "iD", so a response that uses "id" leaves this field unset.
     */
    @SerializedName("iD")
    @Expose
    private String id;
    @SerializedName("productCode")
    @Expose
    private String productCode;

    private ProductSubscriptionEntry(Builder builder) {
        userName = builder.userName;
        expirationTime = builder.expirationTime;
        id = builder.id;
        productCode = builder.productCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder newBuilder(ProductSubscriptionEntry copy) {
        Builder builder = new Builder();
        builder.userName = copy.userName;
        builder.expirationTime = copy.expirationTime;
        builder.id = copy.id;
        builder.productCode = copy.productCode;
        return builder;
    }

    /**
     * Compared against the configured authorized product ids to decide whether a user may pass.
     */
    public String getProductCode() {
        return productCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public String getId() {
        return id;
    }

    public static final class Builder {
        private String userName;
        private String expirationTime;
        private String id;
        private String productCode;

        private Builder() {
        }

        public Builder userName(String val) {
            userName = val;
            return this;
        }

        public Builder expirationTime(String val) {
            expirationTime = val;
            return this;
        }

        public Builder id(String val) {
            id = val;
            return this;
        }

        public Builder productCode(String val) {
            productCode = val;
            return this;
        }

        public ProductSubscriptionEntry build() {
            return new ProductSubscriptionEntry(this);
        }
    }
}
