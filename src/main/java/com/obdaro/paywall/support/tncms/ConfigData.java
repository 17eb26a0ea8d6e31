/*
 * Holds the connection settings for one paywall web service: a key, an encrypted secret, a base
 * URL, the service names that grant access, and a login duration passed to the parent class.
 * Instances are made only through the nested builder, which copies its fields into the private
 * constructor; there are no setters, so values are fixed once built.
 */
package com.obdaro.paywall.support.tncms;

import com.obdaro.paywall.internal.SimpleEncryptor;
import com.obdaro.paywall.support.ServiceConfigData;

import java.util.List;

public class ConfigData extends ServiceConfigData {


    private String wsKey;
    private String wsSecret;
    private String url;

    /**
     * Names of services that grant access; a user must share at least one of them. The list
     * reference is kept exactly as passed to the builder.
     */
    private List<String> authorizedServices;

    private ConfigData(Builder builder) {
        super(builder.loginValidDurationDays);
        wsKey = builder.wsKey;
        wsSecret = builder.wsSecret;
        url = builder.serviceUrl;
        authorizedServices = builder.authorizedServices;
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public String getWsKey() {
        return wsKey;
    }

    /**
     * Decrypts the stored secret on every call rather than caching it. If decryption throws, a
     * message goes to standard error and a fixed placeholder is returned, so callers still get a
     * string and the remote call fails on credentials instead of here.
     */
    public String getWsSecret() {
        String dec;
        try {
            dec = SimpleEncryptor.decrypt(wsSecret);
        } catch (Exception e) {
            System.err.println("!!!!Cannot decrypt ws secret for TOWN NEWS paywall!!!!");
            dec = "INVALID_WS_SECRET";
        }
        return dec;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getAuthorizedServices() {
        return authorizedServices;
    }

    public static final class Builder {
        private String wsKey;
        private String wsSecret;
        private String serviceUrl;
        private List<String> authorizedServices;
        /**
         * Left unset, it stays 0, and that is what the parent constructor receives.
         */
        private int loginValidDurationDays;

        private Builder() {
        }

        public Builder wsKey(String wsKey) {
            this.wsKey = wsKey;
            return this;
        }

        public Builder wsSecret(String wsSecret) {
            this.wsSecret = wsSecret;
            return this;
        }

        public Builder serviceUrl(String serviceUrl) {
            this.serviceUrl = serviceUrl;
            return this;
        }

        public Builder authorizedServices(List<String> authorizedServices) {
            this.authorizedServices = authorizedServices;
            return this;
        }

        public Builder loginValidDurationDays(int loginValidDurationDays) {
            this.loginValidDurationDays = loginValidDurationDays;
            return this;
        }

        public ConfigData build() {
            return new ConfigData(this);
        }
    }
}
