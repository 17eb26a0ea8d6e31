/*
 * Stand-in for Google Play services "gcm" (not served): the base service that receives push messages.
 * As in Play services, the system (or a test acting as it) starts the service with a
 * "com.google.android.c2dm.intent.RECEIVE" intent whose extras are the message data plus "from";
 * the message is handed to onMessageReceived(from, data) on a background thread, after which the
 * service stops itself. No connection to Google's servers.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();
    private int lastStartId;
    private int runningTasks;

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        synchronized (lock) {
            lastStartId = startId;
            runningTasks++;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleIntent(intent);
                } finally {
                    finishTask();
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    private void handleIntent(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        final Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        final String messageType = data.getString(EXTRA_MESSAGE_TYPE);
        final String from = data.getString(EXTRA_FROM);
        if (messageType == null || "gcm".equals(messageType)) {
            data.remove(EXTRA_FROM);
            data.remove(EXTRA_MESSAGE_TYPE);
            data.remove("android.support.content.wakelockid");
            onMessageReceived(from, data);
        }
    }

    private void finishTask() {
        synchronized (lock) {
            runningTasks--;
            if (runningTasks == 0) {
                stopSelfResult(lastStartId);
            }
        }
    }
}
