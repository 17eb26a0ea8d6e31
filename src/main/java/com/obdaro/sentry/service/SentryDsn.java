package com.obdaro.sentry.service;

import com.google.common.base.Strings;

import java.net.URI;
import java.util.Locale;

/**
 * A Sentry DSN, {@code scheme://publicKey[:secretKey]@host[:port][/path]/projectId}, and what it
 * gives: the store endpoint {@code scheme://host[:port][/path]/api/projectId/store/} and the
 * X-Sentry-Auth header.
 */
public class SentryDsn {
    public static final String AUTH_HEADER = "X-Sentry-Auth";
    static final String CLIENT = "obdaro-sentry/1.0";

    private final String storeUrl;
    private final String publicKey;
    private final String secretKey;

    private SentryDsn(String storeUrl, String publicKey, String secretKey) {
        this.storeUrl = storeUrl;
        this.publicKey = publicKey;
        this.secretKey = secretKey;
    }

    /**
     * @throws IllegalArgumentException if the DSN is not a valid Sentry DSN
     */
    public static SentryDsn parse(String dsn) {
        final URI uri;
        try {
            uri = new URI(Strings.nullToEmpty(dsn).trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid Sentry DSN: " + dsn, e);
        }
        String scheme = uri.getScheme();
        String userInfo = uri.getRawUserInfo();
        String host = uri.getHost();
        String path = Strings.nullToEmpty(uri.getRawPath());
        if (scheme == null || host == null || Strings.isNullOrEmpty(userInfo)) {
            throw new IllegalArgumentException("Invalid Sentry DSN (no scheme, host or key): " + dsn);
        }
        scheme = scheme.toLowerCase(Locale.US);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("Invalid Sentry DSN scheme: " + dsn);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int lastSlash = path.lastIndexOf('/');
        String projectId = path.substring(lastSlash + 1);
        String prefix = lastSlash > 0 ? path.substring(0, lastSlash) : "";
        if (projectId.isEmpty()) {
            throw new IllegalArgumentException("Invalid Sentry DSN (no project): " + dsn);
        }
        int colon = userInfo.indexOf(':');
        String publicKey = colon < 0 ? userInfo : userInfo.substring(0, colon);
        String secretKey = colon < 0 ? null : userInfo.substring(colon + 1);
        String port = uri.getPort() < 0 ? "" : ":" + uri.getPort();
        String storeUrl = scheme + "://" + host + port + prefix + "/api/" + projectId + "/store/";
        return new SentryDsn(storeUrl, publicKey, Strings.emptyToNull(secretKey));
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * @param timestampSeconds the time of sending, in epoch seconds
     * @return the value of the X-Sentry-Auth header
     */
    public String getAuthHeader(long timestampSeconds) {
        StringBuilder header = new StringBuilder("Sentry sentry_version=7")
                .append(", sentry_client=").append(CLIENT)
                .append(", sentry_timestamp=").append(timestampSeconds)
                .append(", sentry_key=").append(publicKey);
        if (secretKey != null) {
            header.append(", sentry_secret=").append(secretKey);
        }
        return header.toString();
    }
}
