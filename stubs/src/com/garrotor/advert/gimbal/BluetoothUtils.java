/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): whether the device's Bluetooth is on.
 */
package com.garrotor.advert.gimbal;

import android.bluetooth.BluetoothAdapter;

public final class BluetoothUtils {
    private BluetoothUtils() {
    }

    public static boolean isBluetoothOn() {
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }
}
