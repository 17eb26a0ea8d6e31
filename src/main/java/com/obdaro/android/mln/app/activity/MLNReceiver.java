/*
 * Handles the delete broadcast built by clearPushIntent. The push type travels in the intent as
 * its enum name, and onReceive parses it back and clears that type's stored unread titles through
 * Persistence in the app's shared preferences.
 */
package com.obdaro.android.mln.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushType;

import timber.log.Timber;

/**
 * Receives the app's own notification broadcasts: when the user dismisses a push notification its
 * unread titles are cleared, so the next push of that type starts a new (unstacked) notification.
 */
public class MLNReceiver extends BroadcastReceiver {
    public static final String TAG = MLNReceiver.class.getSimpleName();
    public static final String ACTION_CLEAR_PUSH = TAG + ".ACTION_CLEAR_PUSH";
    private static final String EXTRA_PUSH_TYPE = TAG + ".EXTRA_PUSH_TYPE";

    /**
     * The type is stored by name() so onReceive can turn it back into the constant with
     * PushType.valueOf.
     */
    public static Intent clearPushIntent(Context context, PushType type) {
        final Intent intent = new Intent(context, MLNReceiver.class);
        intent.setAction(ACTION_CLEAR_PUSH);
        intent.putExtra(EXTRA_PUSH_TYPE, type.name());
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (ACTION_CLEAR_PUSH.equals(intent.getAction())) {
            final String typeName = intent.getStringExtra(EXTRA_PUSH_TYPE);
            // A missing extra or a name that no constant matches falls back to OTHER, so a clear
            // still runs instead of the broadcast failing. For example, an unmatched name logs a
            // warning and clears the OTHER titles.
            PushType type = PushType.OTHER;
            if (typeName != null) {
                try {
                    type = PushType.valueOf(typeName);
                } catch (IllegalArgumentException e) {
                    Timber.w("Unknown push type %s", typeName);
                }
            }
            Timber.d("Clearing unread pushes of type %s", type);
            final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            Persistence.clearUnreadPushTitles(prefs, type);
        }
    }
}
