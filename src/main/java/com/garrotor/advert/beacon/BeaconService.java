/*
 * Runs beacon region monitoring as an Android service on the AltBeacon library and reports region
 * enter and exit events through BeaconEventHandler. onCreate sets up the shared BeaconManager with
 * scan timings and two beacon layouts, and onStartCommand applies the background flag. A client
 * asks for the wanted set of regions through addNewMonitoringRegions. If no consumer is bound yet,
 * those regions are queued and the manager is bound; onBeaconServiceConnect later replays them and
 * installs the enter/exit notifier. The shared lists enteredRegions and pendingRegions tie these
 * steps together, and the public methods that touch them are synchronized.
 */
package com.garrotor.advert.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.garrotor.advert.adattribution.BeaconEventHandler;
import com.garrotor.advert.adattribution.GeofenceBeacon;
import com.garrotor.advert.internal.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements BeaconConsumer so the manager can bind to this service and call
 * onBeaconServiceConnect once its scanning side is ready; region monitoring only starts after that
 * callback.
 */
public class BeaconService extends Service implements BeaconConsumer {

    /**
     * Type label sent with every enter and exit report, including those for regions matched
     * through the AltBeacon layout.
     */
    public static final String IBEACON_NAME = "iBeacon";

    // Monitoring time constants
    // The amount of time we scan for beacons in foreground
    private static final int FOREGROUND_SCAN_PERIOD = 1000;
    // The amount of time we wait before scanning for beacons again in foreground
    private static final int FOREGROUND_BETWEEN_SCAN_PERIOD = 5000;
    // The amount of time we scan for beacons in background
    private static final int BACKGROUND_SCAN_PERIOD = 1000;
    // The amount of time we wait before scanning for beacons again in background
    private static final int BACKGROUND_BETWEEN_SCAN_PERIOD = 15000;

    // Layouts added to the beacon manager's parsers
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"; // Standard IBeacon layout

    private static final String ALTBEACON_LAYOUT = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"; // Altbeacon layout

    private static String LOG_TAG = BeaconService.class.getSimpleName();

    /**
     * Set in onCreate and nulled in onDestroy; the null checks below treat null as a destroyed
     * service.
     */
    BeaconManager beaconManager;
    /**
     * Starts false and changes only through the IS_BACKGROUND extra, so onCreate, which runs
     * before the first onStartCommand, always puts the manager in foreground mode first.
     */
    private boolean inBackground = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug(LOG_TAG, "BeaconService started!");

        // START_STICKY lets the system recreate the service and call this method with a null
        // intent, hence the null check; without the extra the current mode is left unchanged.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("IS_BACKGROUND")) {
            inBackground = intent.getExtras().getBoolean("IS_BACKGROUND");
            setBackgroundMode(inBackground);
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Scan periods and parsers are set before any bind, so the first scan cycle already uses
        // them.
        beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        beaconManager.setBackgroundMode(inBackground);

        beaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
        beaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);

        beaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
        beaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);

        // Both parsers are registered so that scanning recognises beacons advertising in either
        // layout.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(ALTBEACON_LAYOUT));

        Logger.logDebug(LOG_TAG, "BeaconService created");
    }

    private synchronized void bindBeaconManager() {
        // The isBound check keeps repeated calls from binding this consumer a second time.
        if (beaconManager != null && !beaconManager.isBound(this)) {
            beaconManager.bind(this);
        }
    }

    private synchronized void stopMonitoringAndUnbind() {
        // Each region is stopped on its own; a RemoteException on one is printed and the loop goes
        // on to the rest before the unbind.
        for (org.altbeacon.beacon.Region region: beaconManager.getMonitoredRegions()) {
            try {
                beaconManager.stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (beaconManager != null && beaconManager.isBound(this)){
            beaconManager.unbind(this);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logDebug(LOG_TAG, "BeaconService unbound");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(LOG_TAG, "BeaconService destroyed");
        // Nulling the manager afterwards makes canServiceQuit return true and getMonitoredRegions
        // return an empty list.
        stopMonitoringAndUnbind();
        beaconManager = null;
    }

    @Override
    public void onBeaconServiceConnect() {
        Logger.logDebug(LOG_TAG, "BEACON SERVICE CONNECTED");

        // Regions queued while no consumer was bound are applied now; the list is cleared
        // afterwards so a later reconnect does not replay them.
        if (!pendingRegions.isEmpty()) {
            addNewMonitoringRegions(pendingRegions);
            pendingRegions.clear();
        }

        if (beaconManager != null) {
            beaconManager.setMonitorNotifier(new MonitorNotifier() {
                @Override
                public void didEnterRegion(org.altbeacon.beacon.Region region) {
                    Logger.logDebug(LOG_TAG, "Visit Info: Enter: " + region.getId1().toString() + "; " + String.valueOf(region.getId1()) + "; " + String.valueOf(region.getId2()) + ", at: " + new Date());
                    BeaconEventHandler.reportEnterEvent(getApplicationContext(), region.getId1().toString(), IBEACON_NAME);
                    // Remembered so that a later addNewMonitoringRegions call that drops this
                    // region can report its exit itself.
                    enteredRegions.add(region);
                }

                @Override
                public void didExitRegion(org.altbeacon.beacon.Region region) {
                    Logger.logDebug(LOG_TAG, "Visit Info: Exit: " + region.getId1().toString() + "; " + String.valueOf(region.getId1()) + "; " + String.valueOf(region.getId2()) + ", at: " + new Date());
                    BeaconEventHandler.reportExitEvent(getApplicationContext(), region.getId1().toString(), IBEACON_NAME);
                    // Keeps enteredRegions in step with regions the device is actually in.
                    enteredRegions.remove(region);
                }

                @Override
                public void didDetermineStateForRegion(int i, org.altbeacon.beacon.Region region) {

                }
            });
        }
    }

    /**
     * Example: entered {A}, monitored {A, C}, incoming {B, C}. An exit is reported for A,
     * enteredRegions is emptied, monitoring of A stops, B starts, and C is left running.
     */
    public synchronized void addNewMonitoringRegions(List<org.altbeacon.beacon.Region> regions) {
        // Check if we have entered any regions since last update
        if (!enteredRegions.isEmpty()) {
            for (org.altbeacon.beacon.Region region : enteredRegions) {
                if (!regions.contains(region)) {
                    // Report exit immediately
                    Logger.logDebug(LOG_TAG, "Visit Info: Exit: " + region.getId1().toString() + "; " + String.valueOf(region.getId1()) + "; " + String.valueOf(region.getId2()) + ", at: " + new Date());
                    BeaconEventHandler.reportExitEvent(getApplicationContext(), region.getId1().toString(), IBEACON_NAME);
                }
            }

            // Cleared even for regions that stay in the incoming list; those are no longer tracked
            // here, but didExitRegion still reports their later exit.
            enteredRegions.clear();
        }

        // With no consumer bound, the regions wait in pendingRegions until onBeaconServiceConnect
        // applies them.
        if (!beaconManager.isAnyConsumerBound()) {
            pendingRegions.addAll(regions);
            bindBeaconManager();
        } else {
            // Stop monitoring on regions not existing in incoming list
            Logger.logDebug(LOG_TAG, "Adding regions to monitor");
            for (org.altbeacon.beacon.Region region : beaconManager.getMonitoredRegions()) {
                if (!regions.contains(region)) {
                    try {
                        beaconManager.stopMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Begin monitoring regions new in incoming list
            for (org.altbeacon.beacon.Region region : regions) {
                // Regions already monitored are skipped, so passing the same list twice changes
                // nothing.
                if (!beaconManager.getMonitoredRegions().contains(region)) {
                    try {
                        beaconManager.startMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Converts generic list of Beacons to monitoring regions
     * @param geofenceBeacons Beacon list for conversion
     * @return List of regions, one per {@link GeofenceBeacon}
     */
    public static List<org.altbeacon.beacon.Region> convertFromObjects(List<Object> geofenceBeacons) {
        List<org.altbeacon.beacon.Region> myBeacons = null;
        if (geofenceBeacons == null) {
            Logger.logDebug(LOG_TAG, "Null passed for conversion");
            myBeacons = new ArrayList<>();
        } else {
            myBeacons = new ArrayList<>();

            for (int i = 0; i < geofenceBeacons.size(); i++) {
                Object obj = geofenceBeacons.get(i);
                // Entries of any other type are skipped, so the result can be shorter than the
                // input; a null input gives an empty list.
                if (obj instanceof GeofenceBeacon) {
                    GeofenceBeacon cBeacon = (GeofenceBeacon)obj;

                    // The GeofenceBeacon id becomes the region's unique id, and guid, major and
                    // minor become its three identifiers. For example, major 12 and minor 3 are
                    // parsed from "12" and "3".
                    org.altbeacon.beacon.Region beacon = new org.altbeacon.beacon.Region(cBeacon.getId(), Identifier.parse(cBeacon.getGuid()),
                            Identifier.parse(String.valueOf(cBeacon.getMajorNumber())),
                            Identifier.parse(String.valueOf(cBeacon.getMinorNumber())));
                    myBeacons.add(beacon);
                }
            }
        }

        return myBeacons;
    }

    /**
     * Converts list of Beacons to monitoring regions
     * @param geofenceBeacons Beacon list for conversion
     * @return List of regions, one per {@link GeofenceBeacon}
     */
    public static List<org.altbeacon.beacon.Region> convert(List<GeofenceBeacon> geofenceBeacons) {
        List<org.altbeacon.beacon.Region> myBeacons = null;
        if (geofenceBeacons == null) {
            Logger.logDebug(LOG_TAG, "Null passed for conversion");
            myBeacons = new ArrayList<>();
        } else {
            myBeacons = new ArrayList<>();

            // Unlike convertFromObjects, every element is used directly as a GeofenceBeacon, so
            // each one must be non-null.
            for (GeofenceBeacon cBeacon : geofenceBeacons) {
                org.altbeacon.beacon.Region beacon = new org.altbeacon.beacon.Region(cBeacon.getId(), Identifier.parse(cBeacon.getGuid()),
                        Identifier.parse(String.valueOf(cBeacon.getMajorNumber())),
                        Identifier.parse(String.valueOf(cBeacon.getMinorNumber())));
                myBeacons.add(beacon);
            }
        }

        return myBeacons;
    }

    /**
     * Example: while bound and monitoring two regions this returns false; after
     * addNewMonitoringRegions is given an empty list and stops both, it returns true.
     */
    public synchronized boolean canServiceQuit() {
        // The service can quit when the beacon manager is gone, not bound, or monitors no regions
        return (beaconManager == null || !beaconManager.isBound(this)
                || beaconManager.isBound(this) && beaconManager.getMonitoredRegions().isEmpty());
    }

    /**
     * The same binder instance is returned to every client.
     */
    IBinder localBinder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        Logger.logDebug(LOG_TAG, "BeaconService bound");
        return localBinder;
    }

    public class LocalBinder extends Binder {
        /**
         * Hands the service object itself to the client, which casts the IBinder to LocalBinder;
         * this works only for a client in the same process.
         */
        public BeaconService getInstamce() {
            return BeaconService.this;
        }
    }

    // List of regions for which we entered, used to properly handle getting
    // exit events and leaving region
    private final List<org.altbeacon.beacon.Region> enteredRegions = new ArrayList<>();
    /**
     * Regions handed in while no consumer was bound; onBeaconServiceConnect flushes and clears
     * them.
     */
    private final List<org.altbeacon.beacon.Region> pendingRegions = new ArrayList<>();
    public synchronized List<org.altbeacon.beacon.Region> getMonitoredRegions() {
        // After onDestroy this returns a fresh empty list instead of the manager's regions.
        if (beaconManager != null) {
            return (List<Region>) beaconManager.getMonitoredRegions();
        } else {
            return new ArrayList<>();
        }

    }

    public void setBackgroundMode(boolean inBackground) {
        // Has no effect before onCreate or after onDestroy, and the inBackground field is not
        // updated here.
        if (beaconManager != null) {
            beaconManager.setBackgroundMode(inBackground);
            Logger.logDebug("BEACON SERVICE BACKGROUND: " + String.valueOf(inBackground));
        }
    }
}
