/*
 * Drives BeaconService from the client side and keeps monitoring in step with the Bluetooth state.
 * The constructor checks permissions and, if they are present, registers a BluetoothStateHandler.
 * When Bluetooth goes off, that handler saves the monitored regions into pendingBeaconRegions and
 * stops the service once it can quit; when Bluetooth comes back on, it replays them.
 * addNewMonitoringRegions forwards regions to a connected service. Otherwise it queues them in
 * pendingServiceRegions and starts and binds the service, and onServiceConnected hands the queue
 * over once the binder arrives.
 */
package com.garrotor.advert.beacon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garrotor.advert.adattribution.BeaconEventHandler;
import com.garrotor.advert.adattribution.BluetoothStateHandler;
import com.garrotor.advert.gimbal.BluetoothUtils;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Region;

public class BeaconWrapper {

    /**
     * Passed to the Bluetooth handler and to the Bluetooth-off report.
     */
    private static final String IBEACON_TYPE = "iBeacon";

    // Bluetooth state handler
    private BluetoothStateHandler bluetoothStateHandler;

    // List of pending regions, which will be consumed when we enable Bluetooth
    private final List<org.altbeacon.beacon.Region> pendingBeaconRegions = new ArrayList<>();

    // Service connection
    private boolean serviceRunning = false;
    /**
     * Set as soon as bindService is called, before any connection, so that stopBeacon unbinds only
     * once.
     */
    private boolean serviceBound = false;
    private BeaconService beaconService = null;
    /**
     * Regions waiting for a service connection, including those requested while Bluetooth was off;
     * onServiceConnected applies and clears them.
     */
    private final List<Region> pendingServiceRegions = new ArrayList<>();
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceRunning = false;
            beaconService = null;

            Logger.logDebug("Beacon service disconnected!");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // serviceRunning means connected to the service, not merely started.
            serviceRunning = true;
            BeaconService.LocalBinder binder = (BeaconService.LocalBinder)iBinder;
            beaconService = binder.getInstamce();
            if (!pendingServiceRegions.isEmpty()) {
                beaconService.addNewMonitoringRegions(pendingServiceRegions);
                pendingServiceRegions.clear();

                Logger.logDebug("Beacon service connected!");
            }
        }
    };

    private boolean inBackground;

    /**
     * If the context is null or permissions are missing, no handler is created and inBackground
     * stays false; Bluetooth changes are then not followed, and destroy skips unregistering.
     */
    public BeaconWrapper(final Context context, boolean inBackground) {
        if(context == null) {
            Logger.logWarning("Passed context was null");
        } else if (checkRequiredPermissions(context)) {
            bluetoothStateHandler = new BluetoothStateHandler(context, IBEACON_TYPE) {
                @Override
                public void onBluetoothOn() {

                    // Even with nothing saved, this starts and binds the service, and its
                    // connection then flushes regions queued in pendingServiceRegions while
                    // Bluetooth was off.
                    if (!isServiceRunnig()) {
                        // We got bluetooth ON, so kickstart the service with pending regions
                        addNewMonitoringRegions(context, pendingBeaconRegions);
                        // Clearing does not lose the regions, because addNewMonitoringRegions has
                        // already copied them into pendingServiceRegions with addAll.
                        pendingBeaconRegions.clear();
                    }
                }

                @Override
                public void onBluetoothOff() {

                    if (beaconService != null) {
                        // Keep the regions we had on, so when we enable bluetooth we turn them on immediately
                        pendingBeaconRegions.addAll(beaconService.getMonitoredRegions());

                        // Clear the monitored regions and quit the service if it can quit
                        beaconService.addNewMonitoringRegions(new ArrayList<org.altbeacon.beacon.Region>());

                        // Once no regions are monitored this is true, so the service is normally
                        // stopped here.
                        if (beaconService.canServiceQuit()) {
                            stopBeacon(context);
                        }
                    }
                }
            };

            this.inBackground = inBackground;

            // Read once here; later changes arrive through the registered receiver.
            boolean isBluetoothOn = BluetoothUtils.isBluetoothOn();

            if(!bluetoothStateHandler.isBluetoothReceiverRegistered()) {
                bluetoothStateHandler.registerBluetoothReceiver();
            }

            if(!isBluetoothOn) {
                // Immediately report that bluetooth is turned off
                BluetoothStateHandler.reportBluetoothTurnedOff(context, IBEACON_TYPE);
                Logger.logDebug("Cannot start beacon, bluetooth is disabled");
            }
        }
    }

    /**
     * The service is both started and bound, so it stays alive between binds, and stopBeacon must
     * both unbind and stop it.
     */
    private synchronized void startBeaconService(Context context) {
        BeaconEventHandler.reportStartEvent(context);

        Intent serviceStartIntent = new Intent(context, BeaconService.class);
        // Read by onStartCommand to set the service's scan mode.
        serviceStartIntent.putExtra("IS_BACKGROUND", inBackground);
        context.startService(serviceStartIntent);

        bindBeaconService(context);
    }

    private synchronized void bindBeaconService(Context context) {
        Intent serviceBindIntent = new Intent(context, BeaconService.class);
        context.bindService(serviceBindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, hence the
     * serviceBound guard; the resets let the next addNewMonitoringRegions start the service
     * afresh.
     */
    public synchronized void stopBeacon(Context context) {
        BeaconEventHandler.reportEndEvent(context);

        if (serviceBound) {
            serviceBound = false;
            context.unbindService(serviceConnection);
        }

        serviceRunning = false;
        beaconService = null;
        context.stopService(new Intent(context, BeaconService.class));
    }

    public void addNewMonitoringRegions(Context context, List<org.altbeacon.beacon.Region> regions) {
        if (BluetoothUtils.isBluetoothOn()) {
            if (serviceRunning && beaconService != null) {
                // We got connected before so update the monitoring
                beaconService.addNewMonitoringRegions(regions);
            } else {
                 // add to queue regions to be monitored (this will be consumed
                 // once service is run)
                pendingServiceRegions.addAll(regions);

                startBeaconService(context);
            }
        } else {
            // Add to pending regions and handle them once turned on
            pendingServiceRegions.removeAll(regions);
            pendingServiceRegions.addAll(regions);
        }
    }

    public synchronized void destroy(Context context) {

        // Unregistering first means Bluetooth callbacks can no longer start or stop the service
        // after this point.
        if(bluetoothStateHandler != null && bluetoothStateHandler.isBluetoothReceiverRegistered()) {
            bluetoothStateHandler.unregisterBluetoothReciver();
        }

        stopBeacon(context);
    }

    /**
     * Checks if app has required permissions
     * @param context Context
     * @return True if all required permissions are set, false otherwise
     */
    private boolean checkRequiredPermissions(Context context) {

        // Both checks always run, so both warnings can be logged in one call.
        boolean hasBluetooth = hasBluetoothPermissions(context);
        if (!hasBluetooth) {
            Logger.logWarning("!!!! Please add android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN permissions to your AndroidManifest.xml if you want to use beacon monitoring !!!!");
        }

        boolean hasWakeLock = hasWakeLockPermission(context);

        if (!hasWakeLock) {
            Logger.logWarning("!!!! Please add android.permission.WAKE_LOCK permission to your AndroidManifest.xml if you want to use beacon monitoring !!!!");
        }

        return hasBluetooth & hasWakeLock;
    }

    private static synchronized boolean hasAllPermissions(Context context) {
        return hasBluetoothPermissions(context) && hasWakeLockPermission(context);
    }

    private static synchronized boolean hasBluetoothPermissions(Context context) {
        return Utils.checkPermission(context, android.Manifest.permission.BLUETOOTH)
                && Utils.checkPermission(context, android.Manifest.permission.BLUETOOTH_ADMIN);
    }

    private static synchronized boolean hasWakeLockPermission(Context context) {
        return Utils.checkPermission(context, android.Manifest.permission.WAKE_LOCK);
    }

    public synchronized boolean isServiceRunnig() {
        return serviceRunning;
    }

    public synchronized boolean canServiceQuit() {
        // False while not connected, so a service that is still starting is never reported as able
        // to quit.
        if (serviceRunning && beaconService != null) {
            return beaconService.canServiceQuit();
        } else {
            return false;
        }
    }

    public void setAppInBackground(boolean inBackground) {
        // The stored value goes into the IS_BACKGROUND extra of the next start; a connected
        // service gets it at once.
        this.inBackground = inBackground;

        if (beaconService != null && isServiceRunnig()) {
            beaconService.setBackgroundMode(inBackground);
        }
    }
}
