/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the SDK's helpers that the app's
 * copies of SDK files call. They do the plain work their names say; scheduling an ad's local
 * notification (an ad service feature) is only logged.
 */
package com.garrotor.advert.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Utils {
    private static final String[] LOCAL_NOTIFICATION_DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm"
    };

    private Utils() {
    }

    public static boolean checkPermission(Context context, String permission) {
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * @return the date of a local notification, or null when the text is missing or no known format
     */
    public static Date parseLocalNotificationDate(String dateString) {
        if (dateString == null || dateString.trim().isEmpty()) {
            return null;
        }
        for (String format : LOCAL_NOTIFICATION_DATE_FORMATS) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setLenient(false);
            try {
                return dateFormat.parse(dateString.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    public static void scheduleLocalNotification(Context context, String text, Date date) {
        Logger.logDebug("Local notification for " + date + " not scheduled (ad service stand-in): " + text);
    }

    public static boolean isLocationProviderEnabled(Context context, LocationManager locationManager, String provider) {
        if (locationManager == null) {
            return false;
        }
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            Logger.logDebug("Location provider " + provider + " unavailable", e);
            return false;
        }
    }

    public static boolean isLocationsEnabled(Context context) {
        final boolean fine = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        final boolean coarse = checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!fine && !coarse) {
            return false;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (fine && isLocationProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER))
                || isLocationProviderEnabled(context, locationManager, LocationManager.NETWORK_PROVIDER);
    }

    public static Map<String, String> makeServerExtrasKeysLowercase(Map<String, String> serverExtras) {
        final Map<String, String> result = new HashMap<>();
        if (serverExtras != null) {
            for (Map.Entry<String, String> entry : serverExtras.entrySet()) {
                result.put(entry.getKey() == null ? null : entry.getKey().toLowerCase(Locale.US), entry.getValue());
            }
        }
        return result;
    }

    public static boolean isTablet(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
