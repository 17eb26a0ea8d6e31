/*
 * Fills a VAST tag URL template by replacing bracketed tokens with URL-encoded values and
 * appending custom parameters as one encoded cust_params value. Each optional value is substituted
 * only when present; any exception returns the tag as built so far.
 */
package com.obdaro.android.mln.ads.vast;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class VastAdTagUtils {

    /**
     * Brackets are escaped because replaceAll reads its first argument as a regex.
     */
    private static final String USER_AGENT_TOKEN = "\\[DEVICE_UA\\]";
    public static final String APP_NAME_TOKEN = "\\[APP_NAME\\]";
    public static final String APP_PACKAGE_TOKEN = "\\[APP_BUNDLE\\]";
    public static final String IP_ADDRESS_TOKEN = "\\[IP_ADDR\\]";
    public static final String ADVERTISING_ID_TOKEN = "\\[AD_IDFA\\]";
    public static final String CATEGORY_NAME_TOKEN = "\\[CATEGORY\\]";
    public static final String SUBCATEGORY_NAME_TOKEN = "\\[SUBCATEGORY\\]";
    public static final String CUSTOM_PARAMS_KEY = "cust_params";

    public static String replaceTags(String vastTag, VastTagKeyReplacements replacements) {
        String resultTag = vastTag;
        try {
            // Null or empty tags are returned unchanged.
            if (!Strings.isNullOrEmpty(vastTag)) {
                if (replacements.getUserAgent().isPresent()) {
                    // Encoding first also leaves no $ or backslash for replaceAll to read as group
                    // references.
                    String userAgent = getReplacementValue(replacements.getUserAgent().get());
                    resultTag = resultTag.replaceAll(USER_AGENT_TOKEN, userAgent);
                }

                if (replacements.getAppName().isPresent()) {
                    String appName = getReplacementValue(replacements.getAppName().get());
                    resultTag = resultTag.replaceAll(APP_NAME_TOKEN, appName);
                }

                if (replacements.getAppPackageId().isPresent()) {
                    String packageId = getReplacementValue(replacements.getAppPackageId().get());
                    resultTag = resultTag.replaceAll(APP_PACKAGE_TOKEN, packageId);
                }

                if (replacements.getIpAddress().isPresent()) {
                    String ipAddress = getReplacementValue(replacements.getIpAddress().get());
                    resultTag = resultTag.replaceAll(IP_ADDRESS_TOKEN, ipAddress);
                }

                if (replacements.getAdvertisingId().isPresent()) {
                    String advertId = getReplacementValue(replacements.getAdvertisingId().get());
                    resultTag = resultTag.replaceAll(ADVERTISING_ID_TOKEN, advertId);
                }

                if (replacements.getCategoryName().isPresent()) {
                    String categoryName = getReplacementValue(replacements.getCategoryName().get());
                    resultTag = resultTag.replaceAll(CATEGORY_NAME_TOKEN, categoryName);
                }

                if (replacements.getSubcategoryName().isPresent()) {
                    String subcategoryName = getReplacementValue(replacements.getSubcategoryName().get());
                    resultTag = resultTag.replaceAll(SUBCATEGORY_NAME_TOKEN, subcategoryName);
                }

                // Pairs are joined with & and the whole string is encoded once, so a map of a=1
                // and b=2 appends &cust_params=a%3D1%26b%3D2; keys and values aren't encoded on
                // their own.
                if (replacements.getCustomParams().size() > 0) {
                    List<String> parts = Lists.newArrayList();
                    for (Map.Entry<String, String> entry : replacements.getCustomParams().entrySet()) {
                        parts.add(entry.getKey() + "=" + entry.getValue());
                    }
                    String custParamValue = Joiner.on("&").join(parts);
                    resultTag = resultTag + "&" + CUSTOM_PARAMS_KEY + "=" + getReplacementValue(custParamValue);
                }
            }
        } catch (Exception e) {
            Timber.d(e, "Exception encoding url query param value");
        }
        return resultTag;
    }

    private static String getReplacementValue(String replacement) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as +; turning them into %20 gives percent-encoding, while a
        // literal + was already encoded as %2B.
        return URLEncoder.encode(replacement, "utf-8").replaceAll("\\+", "%20");
    }
}
