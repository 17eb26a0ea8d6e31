/*
 * Stand-in for Google Play services "location" (not served). Plain stand-in for the device: the fused
 * provider answers from the platform LocationManager (GPS, then network, then passive provider) and
 * forwards update requests to it. Without location permission it simply reports nothing.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new DeviceFusedLocationApi();

    private LocationServices() {
    }

    private static final class DeviceFusedLocationApi implements FusedLocationProviderApi {
        private static final String[] PROVIDERS = {
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            final LocationManager manager = getManager(client);
            Location best = null;
            if (manager != null) {
                for (String provider : PROVIDERS) {
                    try {
                        final Location location = manager.getLastKnownLocation(provider);
                        // The newest fix by time among the platform providers wins, while Play
                        // services returns the fused provider's own last fix.
                        if (location != null && (best == null || location.getTime() > best.getTime())) {
                            best = location;
                        }
                    } catch (SecurityException | IllegalArgumentException ignored) {
                        // no permission or no such provider on this device
                    }
                }
            }
            return best;
        }

        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
            final LocationManager manager = getManager(client);
            if (manager == null) {
                return;
            }
            removeLocationUpdates(client, listener);
            final android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Only the priority picks the provider. The fastest interval and the update count are
            // never read, so updates here go on past the count set with setNumUpdates. The fused
            // provider stops after that many.
            final String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            try {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, platformListener, Looper.getMainLooper());
                listeners.put(listener, platformListener);
            } catch (IllegalArgumentException ignored) {
                // provider missing on this device: no updates
            }
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            final android.location.LocationListener platformListener = listeners.remove(listener);
            final LocationManager manager = getManager(client);
            if (platformListener != null && manager != null) {
                manager.removeUpdates(platformListener);
            }
        }

        private static LocationManager getManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
