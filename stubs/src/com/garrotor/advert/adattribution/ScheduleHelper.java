/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): schedules a broadcast of an action to
 * the app's own package through the AlarmManager, replacing the previous one.
 */
package com.garrotor.advert.adattribution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public final class ScheduleHelper {
    private ScheduleHelper() {
    }

    /**
     * @return the pending intent now scheduled, to be passed back to cancel or replace it
     */
    public static PendingIntent scheduleEvent(Context context, PendingIntent previous, int delayMs, String action, int requestCode) {
        cancelEvent(context, previous);
        final Intent intent = new Intent(action).setPackage(context.getPackageName());
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + Math.max(0, delayMs), pendingIntent);
        }
        return pendingIntent;
    }

    public static void cancelEvent(Context context, PendingIntent pendingIntent) {
        if (pendingIntent == null) {
            return;
        }
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }
}
