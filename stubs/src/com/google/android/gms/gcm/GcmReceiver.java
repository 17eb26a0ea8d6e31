/*
 * Stand-in for Google Play services "gcm" (not served): the manifest receiver for GCM broadcasts.
 * It hands each message to the app's own service that handles the same action (GcmListenerService).
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent serviceIntent = new Intent(intent);
        serviceIntent.setComponent(null);
        serviceIntent.setPackage(context.getPackageName());
        // Takes no wake lock, unlike the real receiver.
        context.startService(serviceIntent);
        if (isOrderedBroadcast()) {
            setResultCode(android.app.Activity.RESULT_OK);
        }
    }
}
