/*
 * Picks a location source (Google Play services when available and not forced off by
 * configuration, otherwise the alternative handler) and passes its fixes to shared preferences and
 * an optional listener. The constructor reads the intervals and checks Play services once. init
 * then creates the handler, which reports back through onLocationUpdated because this object is
 * its LocationHandlerListener. onLocationRequestCommand pulls the handler's last known fix and
 * asks for a fresh one, while setBackgroundMode and reInit change the mode, the intervals or the
 * handler type. Saved fixes are read back through the static getLocation, so callers need no
 * instance.
 */
package com.garrotor.advert.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garrotor.advert.configuration.LocationConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

/**
 * Provides locations through Google Play services or the platform location manager
 * and stores the last one in the shared preferences.
 */
public final class LocationProxy implements LocationHandlerListener {
    private static final String PREF_LOC_TIME = "LocationProxy_locTime";
    private static final String PREF_LOC_ACCURACY = "LocationProxy_locAccuracy";
    private static final String PREF_LOC_LONG = "LocationProxy_locLong";
    private static final String PREF_LOC_LAT = "LocationProxy_locLat";
    private static final String PREF_LOC_PROVIDER = "LocationProxy_locProvider";
    private static final String PREF_LOC_SPEED = "LocationProxy_locSpeed";
    private static final String PREF_LOC_ALTITUDE = "LocationProxy_locAltitude";
    private static final String PREF_LOC_BEARING = "LocationProxy_locBearing";


    private static final boolean DEBUG_ENABLED = false;

    /**
     * Handler that currently produces fixes; created by init or reInit and set to null by
     * clearLocationHandler, after which setBackgroundMode and onLocationRequestCommand do nothing.
     */
    private volatile LocationHandler currentHandler;
    private Context context;
    /**
     * Checked only in the constructor, so a later change in Play services availability is not seen
     * by createHandler.
     */
    private final boolean playServicesAvailable;
    private LocationListener locationListener;
    private boolean backgroundMode;
    private int foregroundIntervalMs = 1640261632; // MS
    private int backgroundIntervalMs = -1834574848;// MS
    private int durationMs = 15000000; // MS
    private boolean initialized = false;
    private boolean forceAlternative;


    public LocationProxy(Context context, LocationConfig config) {
        this.context = context;

        // Any exception from the availability check counts as unavailable, which makes
        // createHandler use the alternative handler.
        playServicesAvailable = isPlayServicesAvailable(context);
        // The narrowing casts keep only the low 32 bits of each long from the config.
        foregroundIntervalMs = (int) config.getForegroundMs();
        backgroundIntervalMs = (int) config.getBackgroundMs();
        durationMs = (int) config.getDurationMs();
    }

    private boolean isPlayServicesAvailable(Context context) {
        boolean available = false;
        try {
            available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            Logger.logWarning("GooglePlayServices not available", e);
        }

        return available;
    }

    /**
     * Must be called before location requests take effect; until then there is no handler and only
     * the mode flag is kept.
     */
    public void init(boolean inBackground) {
        backgroundMode = inBackground;

        currentHandler = createHandler();
    }

    private LocationHandler createHandler() {
        // The Google handler is used only when Play services answered SUCCESS and the config has
        // not forced the alternative; both handlers get the same intervals and this object as
        // listener.
        if (playServicesAvailable && !this.forceAlternative) {
            return new GoogleLocationHandler(backgroundIntervalMs, foregroundIntervalMs, durationMs, this, context);
        } else {
            return new AlternativeLocationHandler(backgroundIntervalMs, foregroundIntervalMs, durationMs, this, context);
        }
    }

    @Override
    public void onLocationUpdated(Location location, boolean isFinal, LocationHandler.LocationHandlerType sender) {

        // Only non-final fixes get their time rebuilt from the elapsed realtime clock; final ones
        // keep the handler's time.
        if (!isFinal) {
            location = correctLocationTime(location);
        }

        // saveLocation drops fixes without accuracy, but the listener below is still told about
        // them.
        saveLocation(location);

        if (locationListener != null) {
            locationListener.onLocationUpdated(location);
        }


    }

    @SuppressLint("NewApi")
    static Location correctLocationTime(Location location) {
        // correct location time
        if (location != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Age of the fix in ms, taken from the elapsed realtime clock;
                // subtracting it from the wall clock gives a more accurate fix time
                long elapsedRealtimeNanos = (long) ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000);
                long betterTime = System.currentTimeMillis() - elapsedRealtimeNanos;
                Logger.logDebug("LocationProxy - time correction for " + location.getProvider() + " location: " + location.getTime() + " -> " + betterTime + " (~" + (location.getTime() - betterTime) + "ms)");
                location.setTime(betterTime);
            }
        }

        return location;
    }

    private void clearLocationHandler() {
        Logger.logDebug("LocationProxy - clearLocationHandler");

        if (currentHandler != null) {
            currentHandler.stop();
            currentHandler = null;
        }
    }

    private void saveLocation(Location location) {

        // Null fixes and fixes without accuracy are not stored, so the previous saved fix stays.
        if (location == null || !location.hasAccuracy()) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("verveapi", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Latitude and longitude are stored as strings because SharedPreferences has no double
        // type; String.valueOf keeps full precision for Double.parseDouble in loadSavedLocation.
        editor.putString(PREF_LOC_PROVIDER, String.valueOf(location.getProvider()));
        editor.putString(PREF_LOC_LAT, String.valueOf(location.getLatitude()));
        editor.putString(PREF_LOC_LONG, String.valueOf(location.getLongitude()));
        editor.putFloat(PREF_LOC_ACCURACY, location.getAccuracy());
        editor.putLong(PREF_LOC_TIME, location.getTime());

        editor.putFloat(PREF_LOC_SPEED, location.getSpeed());
        editor.putFloat(PREF_LOC_BEARING, location.getBearing());
        // Altitude is stored as the raw bits of the double, so longBitsToDouble returns the same
        // value exactly.
        editor.putLong(PREF_LOC_ALTITUDE, Double.doubleToLongBits(location.getAltitude()));

        editor.apply();
    }

    private static Location loadSavedLocation(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("verveapi", 0);
        Location result = null;

        // The latitude key marks a saved fix; without it the result is null.
        if (sharedPreferences.contains(PREF_LOC_LAT)) {
            String provider = sharedPreferences.getString(PREF_LOC_PROVIDER, "Storage");
            // Marks the fix as coming from storage, for example "gps" becomes "gps Storage", while
            // a missing provider stays plain "Storage".
            if (!provider.contains("Storage")) {
                provider += " Storage";
            }
            result = new Location(provider);
            result.setLatitude(Double.parseDouble(sharedPreferences.getString(PREF_LOC_LAT, "0")));
            result.setLongitude(Double.parseDouble(sharedPreferences.getString(PREF_LOC_LONG, "0")));
            result.setAccuracy(sharedPreferences.getFloat(PREF_LOC_ACCURACY, 0));
            result.setTime(sharedPreferences.getLong(PREF_LOC_TIME, 0));
            result.setSpeed(sharedPreferences.getFloat(PREF_LOC_SPEED, 0));
            result.setBearing(sharedPreferences.getFloat(PREF_LOC_BEARING, 0));
            result.setAltitude(Double.longBitsToDouble(sharedPreferences.getLong(PREF_LOC_ALTITUDE, 0)));
        }

        return result;
    }

    public void setBackgroundMode(boolean value) {
        // Only a real change restarts the handler's requests with the interval for the new mode.
        if (backgroundMode != value) {
            Logger.logDebug("LocationProxy - startLocationUpdate");
            backgroundMode = value;
            if (currentHandler != null) {
                currentHandler.startRequests(backgroundMode);
            }
        }
    }

    public static Location getLocation(Context context) {
        return loadSavedLocation(context);
    }

    public void onLocationRequestCommand() {
        if (currentHandler != null) {
            if (Utils.isLocationsEnabled(context)) {
                // The last known fix gets its time corrected so it can be compared with the saved
                // fix's time.
                Location lastLocation = correctLocationTime(currentHandler.getLastKnown());
                if (lastLocation != null) {
                    Location location = loadSavedLocation(context);
                    // The cached fix is stored and forwarded only when it is newer than the saved
                    // one, or when nothing is saved yet.
                    if (location == null || lastLocation.getTime() > location.getTime()) {
                        saveLocation(lastLocation);
                        if (locationListener != null) {
                            locationListener.onLocationUpdated(lastLocation);
                        }

                    }
                }

                // A fresh request is made even when the cached fix was used; a missing location
                // permission shows up as a SecurityException and is only logged.
                try {
                    currentHandler.requestLocation();
                } catch (SecurityException e) {
                    Logger.logWarning("Please add/enable Location Permission");
                }
            } else {
                // With location turned off on the device, the handler just reschedules at its
                // default timing.
                currentHandler.rescheduleDefault();
            }
        }
    }

    public void clear() {
        clearLocationHandler();
    }

    public void reInit(LocationConfig locationConfig) {
        Logger.logDebug("LocationProxy - reinit");
        foregroundIntervalMs = (int) locationConfig.getForegroundMs();
        backgroundIntervalMs = (int) locationConfig.getBackgroundMs();
        durationMs = (int) locationConfig.getDurationMs();
        if (currentHandler != null) {
            // The running handler's interval fields are overwritten directly, so it keeps running
            // with the new values without being rebuilt.
            currentHandler.backgroundIntervalMs = backgroundIntervalMs;
            currentHandler.foregroundIntervalMs = foregroundIntervalMs;
            currentHandler.samplingIntervalMs = durationMs;
        }

        // Handler type is reconsidered only when the force flag actually changes.
        if (forceAlternative != locationConfig.isForceAlternative()) {
            forceAlternative = locationConfig.isForceAlternative();
            if (currentHandler != null) {
                // The handler is rebuilt only when its type disagrees with the flag, for example
                // forcing the alternative while a GOOGLE handler runs; createHandler may still
                // return GOOGLE-free alternative when Play services is missing.
                if ((forceAlternative && currentHandler.getType() != LocationHandler.LocationHandlerType.ALTERNATIVE ||
                        !forceAlternative && currentHandler.getType() != LocationHandler.LocationHandlerType.GOOGLE)) {
                    clearLocationHandler();
                    currentHandler = createHandler();
                }
            } else {
                currentHandler = createHandler();
            }
        }
        // The next request is scheduled with the interval for the current mode, using the values
        // just read from the config.
        currentHandler.scheduleNextRequest(backgroundMode ? backgroundIntervalMs : foregroundIntervalMs);
    }

    private void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }
}
