/*
 * Holds app identity and location settings read once at creation, plus a thread-safe count of
 * banner requests. create pulls each value from the shared setting retriever and substitutes
 * "Unknown" for any missing key except the reveal key, which stays null and is exposed only as an
 * Optional. The counter starts at zero and grows only through incrementBannerRotation, while
 * getBannerRotations reads it.
 */
package com.obdaro.android.mediation;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.SettingRetriever;
import com.google.common.base.Optional;

import java.util.concurrent.atomic.AtomicInteger;

public class AppAdvisor {

    /**
     * Atomic, so concurrent increments each get a distinct count; after three increments
     * getBannerRotations returns 3.
     */
    private AtomicInteger bannerRequests = new AtomicInteger(0);
    private final String appGroup;
    private final String appDMA;
    private final String postalCode;
    private final String appName;
    private final String appId;
    private String revealKey;

    public AppAdvisor(String appGroup, String appDMA, String postalCode, String appName, String appId, String revealKey) {
        this.appGroup=appGroup;
        this.appDMA=appDMA;
        this.postalCode=postalCode;
        this.appName=appName;
        this.appId=appId;
        this.revealKey=revealKey;
    }

    public static AppAdvisor create(Context context) {
        SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
        // Each setting is cast to String, so a value stored under another type would throw
        // ClassCastException here.
        String appGroup = (String) settingRetriever.getSettingForKey("COMPANY_ID").or("Unknown");
        String appDMA = (String) settingRetriever.getSettingForKey("DMA").or("Unknown");
        String postalCode = (String) settingRetriever.getSettingForKey("DEFAULT_ZIPCODE").or("Unknown");
        String appName = (String) settingRetriever.getSettingForKey("name").or("Unknown");
        String appId = (String) settingRetriever.getSettingForKey("id").or("Unknown");
        // No default here: a missing key leaves revealKey null, which getRevealKey turns into an
        // absent Optional.
        String revealKey = (String) settingRetriever.getSettingForKey("REVEAL_API_KEY").orNull();
        return new AppAdvisor(appGroup, appDMA, postalCode, appName, appId, revealKey);
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getAppDMA() {
        return appDMA;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public int getBannerRotations() {
        return bannerRequests.get();
    }

    /**
     * Returns the updated count, so the first call yields 1.
     */
    public int incrementBannerRotation(){
        return bannerRequests.incrementAndGet();
    }

    public Optional<String> getRevealKey(){
        return Optional.fromNullable(revealKey);
    }


}
