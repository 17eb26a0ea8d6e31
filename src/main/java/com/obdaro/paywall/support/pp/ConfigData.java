/*
 * Holds the endpoint base and site id next to the inherited login duration; the service sends
 * siteId both in the login form and as the access query, as an empty string when unset.
 */
package com.obdaro.paywall.support.pp;

import com.obdaro.paywall.support.ServiceConfigData;

/**
 * Press+ service configuration: {@code {"url":"https://…","siteId":"…","loginValidDurationDays":30}}.
 */
public class ConfigData extends ServiceConfigData {
    private String url;
    private String siteId;

    public ConfigData(int loginValidDurationDays, String url, String siteId) {
        super(loginValidDurationDays);
        this.url = url;
        this.siteId = siteId;
    }

    public String getUrl() {
        return url;
    }

    public String getSiteId() {
        return siteId;
    }
}
