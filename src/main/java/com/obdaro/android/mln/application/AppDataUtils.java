/*
 * Fills placeholder tokens in a ModifiableURL with device, app, location and session values, each
 * helper changing the url in place. Each call replaces only the first match of each token, so a
 * token that appears twice keeps its second copy.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

public class AppDataUtils {
    /**
     * Without a context the device UUID token is left in the url; isAdContext is passed through to
     * UserID.getUuidHash.
     */
    public static void applyAppAndPhoneData(@Nullable final Context context, final ModifiableURL url, final boolean isAdContext) {
        Preconditions.checkNotNull(url);

        url.replaceFirstMatchingValue("_DEVICE_TYPE_ID_", "1");
        url.replaceFirstMatchingValue("_APP_VERSION_", "v4.21.0.4");
        url.replaceFirstMatchingValue("_DEVICE_VERSION_", MobileLocalNews.getOsVersion());
        if (context != null) {
            url.replaceFirstMatchingValue("_DEVICE_UUID_", UserID.getUuidHash(context, isAdContext));
        }
        url.replaceFirstMatchingValue("_WS_VERSION_", "4");
        url.replaceFirstMatchingValue("_DEVICE_DESC_", MobileLocalNews.getPhoneModel());
    }

    /**
     * Writes -999 for both coordinates, the same values applyLocationData uses when no location is
     * detected.
     */
    public static void applyDefaultLocationData(final ModifiableURL url) {
        Preconditions.checkNotNull(url);
        url.replaceFirstMatchingValue("_LATITUDE_", "-999");
        url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
    }

    /**
     * Uses the location MobileLocalNews detected, falling back to -999 for both when there is
     * none; Double.toString gives text such as 40.7128.
     */
    public static void applyLocationData(final ModifiableURL url) {
        Preconditions.checkNotNull(url);
        final Location loc = MobileLocalNews.getDetectedLocation();
        if (loc != null) {
            url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(loc.getLatitude()));
            url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(loc.getLongitude()));
        } else {
            url.replaceFirstMatchingValue("_LATITUDE_", "-999");
            url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
        }

    }

    /**
     * Unlike the one-argument form, this rejects a null location with NullPointerException instead
     * of falling back.
     */
    public static void applyLocationData(final ModifiableURL url, final Location location) {
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(location);
        url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
        url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
    }

    /**
     * Needs an existing session for the context, whose session id fills the run id token.
     */
    public static void applyRunData(final ModifiableURL url, final Context context) {
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(context);
        url.replaceFirstMatchingValue("_RUN_ID_", MLNSession.getExistingInstance(context)
                .getSessionId());

    }
}
