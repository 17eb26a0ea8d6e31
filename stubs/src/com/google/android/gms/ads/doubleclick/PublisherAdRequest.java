/*
 * Stand-in for Google Mobile Ads / Play services ads (not served): a DFP ad request. It keeps
 * what the app put into it; no ad server ever reads it.
 */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PublisherAdRequest {
    private final Map<String, List<String>> customTargeting;
    private final List<NetworkExtras> networkExtras;
    private final Location location;
    private final String contentUrl;

    private PublisherAdRequest(Builder builder) {
        this.customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customTargeting));
        this.networkExtras = Collections.unmodifiableList(new ArrayList<>(builder.networkExtras));
        this.location = builder.location;
        this.contentUrl = builder.contentUrl;
    }

    @Override
    public String toString() {
        return "PublisherAdRequest{targeting=" + customTargeting + ", extras=" + networkExtras.size()
                + ", location=" + location + ", contentUrl=" + contentUrl + "}";
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        private final List<NetworkExtras> networkExtras = new ArrayList<>();
        private Location location;
        private String contentUrl;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, Collections.singletonList(value));
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, new ArrayList<>(values));
            return this;
        }

        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
