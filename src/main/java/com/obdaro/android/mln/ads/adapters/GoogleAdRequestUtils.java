/*
 * Builds the mediation extras attached to an ad request. The public overload adds the category and
 * subcategory to the caller's advice, then delegates to the package-level overload. That overload
 * returns two entries: a CustomEventExtras that gives four custom-event network labels the same
 * map of app targeting values, and an AdMobExtras whose Bundle carries the non-empty advice plus
 * those app values and optional persona targeting. sanitize normalizes category names for the
 * bundle, and getContentUrlFromAdvice reads the content URL out of an advice map.
 */
package com.obdaro.android.mln.ads.adapters;

import android.os.Bundle;

import com.obdaro.android.mediation.AppAdvisor;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAdRequestUtils {
    public static final String FLURRY_NETWORK_LABEL      = "Flurry";
    public static final String ADMARVEL_NETWORK_LABEL    = "AdMarvel";
    public static final String MOBCLIX_NETWORK_LABEL     = "Mobclix";
    public static final String DFP_NETWORK_LABEL         = "DFP";
    public static final String REVEAL_SDK_LABEL          = "reveal";
    public static final String UNKNOWN_VALUE             = "Unknown";

    public static final String POSTAL_CODE_KEY           = "postalCode";
    public static final String GROUP_KEY                 = "appGroup";
    public static final String DMA_KEY                   = "appDMA";
    public static final String APP_NAME_KEY              = "appName";
    public static final String APP_ID_KEY                = "appId";

    public static final String CATEGORY_NAME             = "category";
    public static final String SUBCATEGORY_NAME          = "subcategory";

    public static final String SESSION_AD_COUNTER_KEY    = "SESSION_AD_COUNTER";


    public static List<NetworkExtras> getMediationExtras( AppAdvisor advisor, String categoryName,
                                                           String subcategoryName, Map<String,String> advice){
        // Guava's ImmutableMap builder rejects null keys and values, and build() throws on
        // duplicate keys. So a null category or subcategory, or advice that already holds either
        // MLNAdvice key, fails here rather than overriding.
        final Map<String, String> result = ImmutableMap.<String, String>builder().putAll(advice).put(MLNAdvice.CATEGORY_NAME,categoryName).put(MLNAdvice.SUBCATEGORY_NAME, subcategoryName).build();
        return getMediationExtras(advisor, result);
    }

    static List<NetworkExtras> getMediationExtras( AppAdvisor advisor,
                                                           Map<String,String> requestAdvice){
        ImmutableList.Builder<NetworkExtras> result = ImmutableList.builder();

        final HashMap<String,String> customExtras = new HashMap<>();
        customExtras.put(GROUP_KEY, advisor.getAppGroup());
        customExtras.put(DMA_KEY,advisor.getAppDMA());
        customExtras.put(POSTAL_CODE_KEY, advisor.getPostalCode());
        customExtras.put(APP_NAME_KEY,advisor.getAppName());
        customExtras.put(APP_ID_KEY,advisor.getAppId());
        // The rotation count travels as a decimal string, so 3 becomes "3".
        customExtras.put( SESSION_AD_COUNTER_KEY,Integer.toString(advisor.getBannerRotations()));

        CustomEventExtras customEventExtras = new CustomEventExtras();
        // All four labels share this one map instance, so a later change to customExtras would
        // show up under every label.
        customEventExtras.setExtra(FLURRY_NETWORK_LABEL,customExtras);
        customEventExtras.setExtra(ADMARVEL_NETWORK_LABEL,customExtras);
        customEventExtras.setExtra(MOBCLIX_NETWORK_LABEL,customExtras);
        customEventExtras.setExtra(DFP_NETWORK_LABEL,customExtras);

        result.add(customEventExtras);

        final Bundle bundle = new Bundle();
        // Empty or null advice values are dropped. The two MLNAdvice name keys are renamed to the
        // bundle's category and subcategory keys and sanitized, and every other key is copied
        // unchanged.
        for( Map.Entry<String,String> entry : requestAdvice.entrySet() ){
            final String key = entry.getKey();
            if( MLNAdvice.CATEGORY_NAME.equals(key)) {
                if (!Strings.isNullOrEmpty(entry.getValue())) {
                    bundle.putString(CATEGORY_NAME, sanitize(entry.getValue()));
                }
            } else if( MLNAdvice.SUBCATEGORY_NAME.equals(key)) {
                if (!Strings.isNullOrEmpty(entry.getValue())) {
                    bundle.putString(SUBCATEGORY_NAME, sanitize(entry.getValue()));
                }
            } else if (!Strings.isNullOrEmpty(entry.getValue())) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        // These puts run after the loop, so they replace any advice entry with the same key.
        // Unlike the loop, they do not skip null or empty advisor values.
        bundle.putString(GROUP_KEY,advisor.getAppGroup());
        bundle.putString(DMA_KEY,advisor.getAppDMA());
        bundle.putString(POSTAL_CODE_KEY, advisor.getPostalCode());
        bundle.putString(APP_NAME_KEY,advisor.getAppName());
        bundle.putString(APP_ID_KEY,advisor.getAppId());

        Optional<String> revealKey = advisor.getRevealKey();
        // The bundle is handed to RevealUtils only when the advisor has a reveal key; otherwise no
        // persona targeting is added.
        if( revealKey.isPresent() ){
            RevealUtils.addPersonaTargeting(revealKey.get(), bundle);
        }
        AdMobExtras adMobExtras = new AdMobExtras(bundle);
        // The result order is fixed: custom-event extras first, AdMob extras second.
        result.add(adMobExtras);
        return result.build();
    }

    /**
     * Keeps only letters, digits and whitespace, then turns each remaining whitespace character
     * into an underscore. For example, "Arts & Music" becomes "Arts  Music" with two spaces, then
     * "Arts__Music". Inside this class it is called only after a null-or-empty check.
     */
    public static String sanitize(String itemName) {
        final String t = CharMatcher.javaLetterOrDigit().or(CharMatcher.whitespace()).retainFrom(itemName);
        return CharMatcher.whitespace().replaceFrom(t, '_');
    }

    public static String getContentUrlFromAdvice(Map<String, String> advice) {
        // Returns null both when the advice map is null and when it has no content URL entry.
        return advice == null ? null : advice.get(MLNAdvice.CONTENT_URL_TAG);
    }
}
