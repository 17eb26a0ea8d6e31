/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): follows the Bluetooth adapter's state
 * through a broadcast receiver and calls onBluetoothOn/onBluetoothOff. Reporting the state to Verve's
 * ad attribution service is only logged.
 */
package com.garrotor.advert.adattribution;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrotor.advert.internal.Logger;

public abstract class BluetoothStateHandler {
    private final Context context;
    private final String type;
    private BroadcastReceiver receiver;

    public BluetoothStateHandler(Context context, String type) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.type = type;
    }

    public abstract void onBluetoothOn();

    public abstract void onBluetoothOff();

    public synchronized boolean isBluetoothReceiverRegistered() {
        return receiver != null;
    }

    public synchronized void registerBluetoothReceiver() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    onBluetoothOn();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    reportBluetoothTurnedOff(c, type);
                    onBluetoothOff();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public synchronized void unregisterBluetoothReciver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static void reportBluetoothTurnedOff(Context context, String type) {
        Logger.logDebug("Bluetooth off (not reported) for " + type);
    }
}
