/*
 * Collects a set of optional string values and a map of extra string parameters, and hands them
 * out as one read-only object. Callers get a Builder from builder(), set any subset of values
 * through its chained setters, then call build(), which passes the values to the private
 * constructor. Each string getter wraps its field in a Guava Optional, so a value that was never
 * set reads as absent rather than null. The parameter map is returned as stored, without wrapping.
 */
package com.obdaro.android.mln.ads.vast;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class VastTagKeyReplacements {
    private String userAgent;
    private String appName;
    private String appPackageId;
    private String ipAddress;
    private String advertisingId;
    private String categoryName;
    private String subcategoryName;
    /**
     * Unlike the string fields this is not wrapped in Optional; it holds whatever map the Builder
     * had at build time.
     */
    private Map<String, String> customParams;

    /**
     * Optional.fromNullable gives an absent value both when the setter was never called and when
     * it was called with null; the other string getters work the same way.
     */
    public Optional<String> getUserAgent() {
        return Optional.fromNullable(userAgent);
    }

    public Optional<String> getAppName() {
        return Optional.fromNullable(appName);
    }

    public Optional<String> getAppPackageId() {
        return Optional.fromNullable(appPackageId);
    }

    public Optional<String> getIpAddress() {
        return Optional.fromNullable(ipAddress);
    }

    public Optional<String> getAdvertisingId() {
        return Optional.fromNullable(advertisingId);
    }

    public Optional<String> getCategoryName() {
        return Optional.fromNullable(categoryName);
    }

    public Optional<String> getSubcategoryName() {
        return Optional.fromNullable(subcategoryName);
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private VastTagKeyReplacements(String userAgent, String appName, String appPackageId, String ipAddress, String advertisingId, String categoryName, String subcategoryName, Map<String, String> customParams) {
        this.userAgent = userAgent;
        this.appName = appName;
        this.appPackageId = appPackageId;
        this.ipAddress = ipAddress;
        this.advertisingId = advertisingId;
        this.categoryName = categoryName;
        this.subcategoryName = subcategoryName;
        this.customParams = customParams;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String userAgent;
        private String appName;
        private String appPackageId;
        private String ipAddress;
        private String advertisingId;
        private String categoryName;
        private String subcategoryName;
        /**
         * Defaults to an empty immutable map so getCustomParams returns non-null unless
         * customParams(null) is called explicitly.
         */
        private Map<String, String> customParams = ImmutableMap.of();


        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder appPackageId(String appPackageId) {
            this.appPackageId = appPackageId;
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder advertisingId(String advertisingId) {
            this.advertisingId = advertisingId;
            return this;
        }

        public Builder categoryName(String name) {
            this.categoryName = name;
            return this;
        }

        public Builder subcategoryName(String name) {
            this.subcategoryName = name;
            return this;
        }

        /**
         * Keeps the caller's reference without copying, so later changes to a mutable map show up
         * in objects already built from it.
         */
        public Builder customParams(Map<String, String> customParams) {
            this.customParams = customParams;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, so one Builder can be changed
         * and built again without affecting earlier results, apart from a shared map.
         */
        public VastTagKeyReplacements build() {
            return new VastTagKeyReplacements(userAgent, appName, appPackageId, ipAddress, advertisingId, categoryName, subcategoryName, customParams);
        }
    }

}
