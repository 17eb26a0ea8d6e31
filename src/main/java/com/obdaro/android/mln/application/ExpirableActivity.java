/*
 * Restarts the app through the loading screen when the session has been idle past a timeout. The
 * expiration check runs at most once per foreground stretch, from onCreate, onStart or onResume;
 * onPause records a pause event and re-arms the check unless the activity has already expired. An
 * expired activity launches the loading activity for a result, and on return restarts itself,
 * quits or reloads, depending on the result code.
 */
package com.obdaro.android.mln.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;

import timber.log.Timber;

public abstract class ExpirableActivity extends MLNBaseActivity {

    private static final String TAG = ExpirableActivity.class.getSimpleName();
    /**
     * Once true it never resets, so for the rest of this instance's life onPause neither records
     * the event nor re-arms the check.
     */
    private boolean isExpired = false;
    /**
     * Keeps the three lifecycle calls from checking the session more than once between pauses.
     */
    private boolean expirationChecked = false;

    private void checkExpiration(String where) {
        if (!expirationChecked) {
            expirationChecked = true;
            // Ten minutes in milliseconds, or five seconds when the advanced settings override is
            // on.
            long timeout = 600000L;
            // if we are using the "fast session expire" then set a much smaller timeout
            if (AdvancedSettingsFragment.shouldOverrideSessionTimeout(this)) {
                timeout = 5000L;
            }
            MLNSession session = MLNSession.getExistingInstance(this);
            if (session.isExpired(timeout)) {
                expireActivityForSession(where);
            }
        }
    }

    private void expireActivityForSession(String where) {
        Timber.d("Found expired session in: %s of Activity %s", where, this);
        isExpired = true;
        // this launches the loading activity, which should initialize the MLNApp
        // and then return back here to re-init
        Intent restartIntent = AppLoadingActivity.newIntent(this);
        // Request code 0 matches finishActivity(0) in onDestroy, which closes the loading activity
        // if this one is destroyed first.
        startActivityForResult(restartIntent, 0);
    }

    /**
     * RESULT_OK relaunches this activity's own intent, 42 opens the router's quit intent, and any
     * other code goes back through loading with the original intent; each path then finishes this
     * instance.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent destination;

        if (resultCode == Activity.RESULT_OK) {
            Timber.d("onActivityResult return with RESULT_OK");
            //RestartApp
            destination = getIntent();
        } else if (resultCode == 42) {
            Timber.d("onActivityResult returned with RC_USER_EXIT, quitting app");
            destination = RouterActivity.newQuitIntent(this);
        } else {
            Timber.d("onActivityResult return with an unknown return code, so re-attempting to load the app");
            //RestartApp
            destination = AppLoadingActivity.newIntent(this, getIntent());
        }


        startActivity(destination);
        finish();

    }

    protected boolean isExpiring() {
        return isExpired;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A finishing activity, such as one MLNBaseActivity has sent to loading, skips the check.
        if (!isFinishing()) {
            checkExpiration("onCreate");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishActivity(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkExpiration("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkExpiration("onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!isExpired) {// if we are restarting the app, don't update the session
            MLNSession session = MLNSession.getExistingInstance(this);
            Event event = session.getEventFactory().createInternalEvent(TAG, "pausing interactive activity");
            session.recordEvent(event);
            expirationChecked = false;
        }
    }

}
