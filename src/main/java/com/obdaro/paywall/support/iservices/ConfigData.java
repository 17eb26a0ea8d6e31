/*
 * Holds the endpoint base and site code next to the inherited login duration; the auth service
 * parses url as the base of its Authenticate request and sends siteCode in the body, as an empty
 * string when unset.
 */
package com.obdaro.paywall.support.iservices;

import com.obdaro.paywall.support.ServiceConfigData;

/**
 * iServices configuration: {@code {"url":"https://…","siteCode":"…","loginValidDurationDays":30}}.
 */
public class ConfigData extends ServiceConfigData {
    private String url;
    private String siteCode;

    public ConfigData(int loginValidDurationDays, String url, String siteCode) {
        super(loginValidDurationDays);
        this.url = url;
        this.siteCode = siteCode;
    }

    public String getUrl() {
        return url;
    }

    public String getSiteCode() {
        return siteCode;
    }
}
