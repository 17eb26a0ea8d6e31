/*
 * Collects fixes from the platform LocationManager, using the GPS provider only when fine location
 * permission was granted and the network provider whenever it is enabled. setUp, which the base
 * constructor runs, reports the platform's cached fix and then starts a request round. During a
 * round, startUpdates registers one listener per enabled provider, each listener appends every fix
 * to the shared collectedLocations list, and stopUpdates removes the listeners when the base class
 * ends the round. getLastKnown compares the two providers' cached fixes and returns the newer one.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

class AlternativeLocationHandler extends LocationHandler {

    /**
     * Non-null only between startUpdates and stopUpdates; stopUpdates nulls it so the next round
     * registers a fresh listener, and the same holds for gpsListener.
     */
    private AlternativeLocationListener networkListener;
    private AlternativeLocationListener gpsListener;
    /**
     * Assigned in setUp, which the base constructor calls; the field has no initializer, so that
     * assignment is not overwritten when this subclass's initializers run afterwards.
     */
    private LocationManager locationManager;

    AlternativeLocationHandler(int backgroundRequestIntervalMs, int foregroundRequestIntervalMs, int samplingIntervalMs, LocationHandlerListener listener, Context context) {
        super(backgroundRequestIntervalMs, foregroundRequestIntervalMs, samplingIntervalMs, listener, context);
    }

    @Override
    protected void setUp() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The cached fix is reported before the new round starts, so the listener gets a location
        // without waiting for the sampling window.
        fetchLastKnown();

        requestLocation();
    }

    @Override
    void fetchLastKnown() {
        Location location;
        // Try to get last gps if possible
        if (hasFineAccess) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // With no cached GPS fix, the network provider's cache is tried instead.
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } else {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Send the first last known location
        if (location != null) {
            // isFinal false makes LocationProxy correct the fix time before storing it.
            notifyListener(location, false);
        }
    }

    private boolean areProvidersEnabled() {
        // The non-short-circuit | evaluates both provider checks; the result is true if GPS (with
        // fine access) or network is enabled.
        return ((hasFineAccess && Utils.isLocationProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER)) |
                Utils.isLocationProviderEnabled(context, locationManager, LocationManager.NETWORK_PROVIDER));
    }

    @Override
    protected LocationHandlerType getType() {
        return LocationHandlerType.ALTERNATIVE;
    }

    @Override
    protected int getRequestCode() {
        // Request code handed to the alarm scheduling; it differs from the Google handler's 20000.
        return 20001;
    }

    @Override
    protected void startUpdates() {
        // If neither provider is enabled, no listener is registered, collectedLocations stays
        // empty for the round and onSamplingComplete falls back to getLastKnown.
        if (areProvidersEnabled()) {

            boolean gpsEnabled = hasFineAccess && Utils.isLocationProviderEnabled(context, locationManager, LocationManager.GPS_PROVIDER);
            boolean networkEnabled = Utils.isLocationProviderEnabled(context, locationManager, LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled) {
                gpsListener = new AlternativeLocationListener();
            }

            if (networkEnabled) {
                networkListener = new AlternativeLocationListener();
            }
        } else {
            Logger.logDebug("LocationProxy - Providers not enabled");
            return;
        }


        if (gpsListener != null) {
            try {
                // Minimum time and distance of 0 ask for every fix the provider produces;
                // callbacks are delivered on the calling thread's looper.
                locationManager.requestLocationUpdates(

                        LocationManager.GPS_PROVIDER, 0, 0, gpsListener,
                        Looper.myLooper());

                Logger.logDebug("AlternativeLocationHandler - Listening for gps location updates");
            } catch (IllegalArgumentException | SecurityException ex) {
                // A rejected GPS registration only logs; the network registration below is still
                // attempted.
                Logger.logDebug("AlternativeLocationHandler - Could not get location from GPS");
            }
        }

        if (networkListener != null) {
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0,
                        networkListener,
                        Looper.myLooper());

                Logger.logDebug("AlternativeLocationHandler - Listening for network location updates");
            } catch (IllegalArgumentException | SecurityException ex) {
                Logger.logDebug("AlternativeLocationHandler - Could not get location from Network");
            }
        }
    }

    @Override
    protected void stopUpdates() {
        // The null checks let this run when no round was started, for example from stop() before
        // any updates.
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
    }

    @Override
    protected Location getLastKnown() {
        Location location;
        Location gpsLocation = null;
        if (hasFineAccess) {
            // Both cached fixes are time-corrected first so their getTime values can be compared.
            gpsLocation = LocationProxy.correctLocationTime(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }

        Location networkLocation = LocationProxy.correctLocationTime(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

        // E.g. a GPS time of 5000 and a network time of 3000 returns the GPS fix; either one alone
        // is returned as is, and with neither the result is null.
        if (gpsLocation != null && networkLocation != null) {
            // Take the more recent location; on equal times the network one wins
            location = gpsLocation.getTime() > networkLocation.getTime() ? gpsLocation : networkLocation;
        } else if (gpsLocation != null) {
            location = gpsLocation;
        } else {
            location = networkLocation != null ? networkLocation : null;
        }

        return location;
    }

    /**
     * Feeds the base class's collectedLocations; the provider state callbacks only log.
     */
    private class AlternativeLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Locations collected after we start location updates;
            // the most accurate one is picked when sampling ends
            collectedLocations.add(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger
                    .logDebug("LocationProxy - LocationUpdateHandler: Provider disabled, "
                            + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.logDebug("LocationProxy - LocationUpdateHandler: Provider enabled, "
                    + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.logDebug("LocationProxy - LocationUpdateHandler: Status changed on "
                    + provider + ", new status is :" + status);
        }
    }
}
