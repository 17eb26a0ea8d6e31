/*
 * Gets fixes from the Google Play services fused location provider through a GoogleApiClient.
 * setUp builds the client and starts connecting; once connected, the callbacks report a cached fix
 * if none is stored yet and begin a request round. startUpdates asks the fused provider for a
 * bounded run of updates that land in collectedLocations. stop() removes updates first and then
 * disconnects and drops the client.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.garrotor.advert.internal.Logger;

class GoogleLocationHandler extends LocationHandler implements com.google.android.gms.location.LocationListener {

    /**
     * Null after releaseClient; isClientConnected guards every use that needs a live connection.
     */
    private GoogleApiClient apiClient;
    private GoogleApiCallbacks callbacks;

    public GoogleLocationHandler(int backgroundRequestIntervalMs, int foregroundRequestIntervalMs, int samplingIntervalMs, LocationHandlerListener listener, Context context) {
        super(backgroundRequestIntervalMs, foregroundRequestIntervalMs, samplingIntervalMs, listener, context);
    }

    @Override
    protected void setUp() {
        callbacks = new GoogleApiCallbacks();

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(callbacks)
                .build();

        // The client was just built and is not yet connected, so this starts the connection, and
        // the request follows in onConnected.
        connectOrRequest();
    }

    protected void connectOrRequest() {
        if (isClientConnected()) {
            requestLocation();
        } else {
            apiClient.connect();
        }
    }

    private void releaseClient() {
        // The callbacks are unregistered before the disconnect; both fields are cleared even when
        // no connection was open.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.unregisterConnectionCallbacks(callbacks);
            apiClient.unregisterConnectionFailedListener(callbacks);

            apiClient.disconnect();
        }

        this.callbacks = null;
        this.apiClient = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logDebug("LocationProxy - GoogleLocationHandler - onLocationChanged");

        collectedLocations.add(location);
    }

    @Override
    protected LocationHandlerType getType() {
        return LocationHandlerType.GOOGLE;
    }

    @Override
    protected int getRequestCode() {
        return 20000;
    }

    @Override
    protected void startUpdates() {
        // Without a connection nothing is requested, so the round's collectedLocations stays
        // empty.
        if (isClientConnected()) {
            // Updates arrive every 2000 ms and stop after samplingIntervalMs / 2000 of them
            // (integer division); e.g. 15000 ms gives 7 updates, roughly covering the sampling
            // window.
            LocationRequest locationRequest = new LocationRequest()
                    .setInterval(2000)
                    .setFastestInterval(2000)
                    .setNumUpdates(samplingIntervalMs / 2000)
                    .setPriority(hasFineAccess ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                        locationRequest, this);
            } catch (SecurityException e) {
                Logger.logWarning("Please add/enable Location Permission");
            }
        }
    }

    @Override
    protected void stopUpdates() {
        // onSamplingComplete calls this before clearing requestRunning, so the removal happens at
        // the end of each round.
        if(requestRunning) {
            if (isClientConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
        }
    }

    @Override
    protected Location getLastKnown() {
        return isClientConnected()? LocationServices.FusedLocationApi.getLastLocation(apiClient) : null;
    }

    private boolean isClientConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    @Override
    public void stop() {
        // super.stop() removes updates while the client still exists; releasing first would make
        // isClientConnected false and skip the removal.
        super.stop();
        releaseClient();
    }

    @Override
    void fetchLastKnown() {
        // Reports the fused provider's cached fix only when nothing is stored yet, so this never
        // replaces a saved location; apiClient is non-null here because onConnected calls it.
        if (LocationProxy.getLocation(apiClient.getContext()) == null) {
            Location location = getLastKnown();
            if (location != null) {
                notifyListener(location, false);
            }
        }
    }

    private class GoogleApiCallbacks implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(Bundle bundle) {
            Logger.logDebug("LocationProxy:GoogleApiCallbacksImpl - onConnected");
            // The cached fix is reported before the new round starts.
            fetchLastKnown();
            requestLocation();
        }

        @Override
        public void onConnectionSuspended(int i) {
            Logger.logDebug("LocationProxy:GoogleApiCallbacksImpl - onConnectionSuspended code: " + i);
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Logger.logDebug("LocationProxy:GoogleApiCallbacksImpl - onConnectionFailed errorCode: " + connectionResult.getErrorCode());
        }
    }
}
