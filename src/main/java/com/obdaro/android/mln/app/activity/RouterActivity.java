/*
 * A short-lived activity that reads a routing intent's extras and then quits, resumes, or builds
 * and starts a navigation stack from a launch URI, finishing itself in every branch. IntentBuilder
 * creates these intents and stamps each one with a creation timestamp. onCreate compares that
 * stamp with the one saved in instance state, so extras from an intent already handled are
 * discarded when the activity is recreated. The builder's flags decide whether the existing task
 * is cleared or only brought back.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;

import java.util.List;

import timber.log.Timber;

/**
 * Entry Point for most of the app.
 */
public class RouterActivity extends AppCompatActivity {

    public static final String TAG = RouterActivity.class.getSimpleName();
    private static final String EXTRA_LAUNCH_URI = TAG + ".EXTRA_LAUNCH_URI";
    private static final String EXTRA_INTENT_TIMESTAMP = TAG +
            ".EXTRA_INTENT_TIMESTAMP";
    private static final String EXTRA_LAUNCH_TITLE = TAG + ".EXTRA_LAUNCH_TITLE";
    private static final String EXTRA_RESET_APP_ID = TAG + ".EXTRA_RESET_APPID";
    private static final String EXTRA_QUIT_APP = TAG + ".EXTRA_QUIT_APP";
    private static final String EXTRA_OPEN_REASON = TAG + ".EXTRA_OPEN_REASON";
    private static final String SS_LAST_OPEN_LAUNCH_TIME = TAG + ".SS_LAST_OPEN_LAUNCH_TIME";
    /**
     * Timestamp of the last intent whose extras were accepted, with -1 meaning none. It is written
     * to saved state so that a recreated instance can recognise the same intent.
     */
    private long lastOpenedLaunchTime = -1;

    /**
     * Builds a task-clearing (non-resume) intent stamped with the current clock time and adds the
     * quit flag, so onCreate finishes without routing anything.
     */
    public static Intent newQuitIntent(Context context) {
        final Intent ret = new IntentBuilder(MobileLocalNews.getClock().timestamp())
                .resumeApp(false)
                .createIntent(context);
        ret.putExtra(EXTRA_QUIT_APP, true);

        Timber.d("Created quit app intent");

        return ret;
    }

    @Nullable
    public static String getLaunchReason(Intent intent) {
        return intent.getStringExtra(EXTRA_OPEN_REASON);
    }

    /**
     * Stores the reason on the target intent, where getLaunchReason reads it back, and tells the
     * session that the next launch has a recorded reason.
     */
    private void addLaunchReason(Intent intent, String openReason) {
        intent.putExtra(EXTRA_OPEN_REASON, openReason);
        MLNSession.recordNextLaunchReason();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SS_LAST_OPEN_LAUNCH_TIME, lastOpenedLaunchTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.d("Received RouterActivity Intent");
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Missing extras or missing stamps both give -1. Because savedTime must exceed -1 to
        // match, a fresh start never discards extras.
        long intentTime = extras != null ?
                extras.getLong(EXTRA_INTENT_TIMESTAMP, -1) :
                -1;
        long savedTime = savedInstanceState != null ?
                savedInstanceState.getLong(SS_LAST_OPEN_LAUNCH_TIME, -1) :
                -1;
        // Example: an intent stamped 5000 was handled, and the activity is recreated with saved
        // 5000 and the same intent, so its extras are dropped. A new intent stamped 6000 is
        // recorded and its extras are used.
        if (savedTime > -1 && savedTime == intentTime) {
            // Ignore extras since we seem to be coming back up
            Timber.i("Throwing away Intent Extras because timestamp matches");
            extras = null;
        } else {
            lastOpenedLaunchTime = intentTime;
        }

        boolean quitApp = false;
        boolean resetAppId = false;
        String launchTitle = null;
        MlnUri launchUri = null;
        if (extras != null) {
            quitApp = extras.getBoolean(EXTRA_QUIT_APP, false);
            resetAppId = extras.getBoolean(EXTRA_RESET_APP_ID, false);
            // The title and URI are read from the intent itself, but only when the extras passed
            // the timestamp check.
            launchTitle = intent.getStringExtra(EXTRA_LAUNCH_TITLE);
            launchUri = (MlnUri) intent.getSerializableExtra(EXTRA_LAUNCH_URI);
        }


        // Quit has priority. An intent without a URI that Android brought to the front only
        // resumes. Every other case resets the appId if asked and then routes.
        if (quitApp) {
            Timber.i("Finishing router without launching anything because we were told to quit.  Intent TS=%s",
                    intentTime);
        } else if (launchUri == null && isIntentResuming(intent)) {
            Timber.i("Resuming application that is being brought back to the front");
        } else {
            checkResetAppId(resetAppId);
            doRouting(launchUri, launchTitle);
        }

        finish();

    }


    /**
     * Writes the fixed appId only when the reset flag is set and the current value differs, so
     * repeated requests cause no extra writes.
     */
    private void checkResetAppId(boolean resetAppId) {
        if (resetAppId) {
            if (!"1479".equals(MobileLocalNews.getAppId())) {
                Timber.i("Resetting appId as requested");
                MobileLocalNews.getInstance(this).setAppId("1479");
            }
        }
    }

    /**
     * MlnUriIntents supplies the intent stack for the URI (null is passed through) and launches it
     * as a whole. With a URI, the stack must hold at least one intent, because its last entry
     * receives the title as launch reason.
     */
    private void doRouting(@Nullable MlnUri launchUri, @Nullable String launchTitle) {
        final List<Intent> navStack = MlnUriIntents.navStack(this, launchUri);
        if (launchUri != null) {
            // the last item of the nav stack gets the reason for opening
            Intent launchIntent = navStack.get(navStack.size() - 1);
            addLaunchReason(launchIntent, launchTitle);
        }
        Timber.i("Launching app with uri %s (reason=%s), stack=%s", launchUri,
                launchTitle, navStack);
        MlnUriIntents.launchIntents(this, navStack);
    }

    /**
     * True when Android set FLAG_ACTIVITY_BROUGHT_TO_FRONT on the intent, meaning an existing task
     * was brought forward.
     */
    private boolean isIntentResuming(Intent intent) {
        // Lets just see if we just need to resume
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
    }


    /**
     * Fluent builder for router intents. The timestamp given to the constructor goes into every
     * intent it creates, so intents built from one builder share a stamp.
     */
    public static class IntentBuilder {

        private final long intentCreationTime;
        private Optional<MlnUri> uriOptional = Optional.absent();
        private Optional<String> uriTitle = Optional.absent();
        private boolean resetAppId = false;
        private boolean resumeApp = false;

        public IntentBuilder(long dateTimeMillis) {
            intentCreationTime = dateTimeMillis;
        }

        /**
         * Copies every field into a new builder. Fields are reassigned rather than mutated, so
         * later changes to the copy leave the source unchanged.
         */
        public static IntentBuilder from(IntentBuilder intentBuilder) {
            IntentBuilder ret = new IntentBuilder(intentBuilder.intentCreationTime);
            ret.uriOptional = intentBuilder.uriOptional;
            ret.uriTitle = intentBuilder.uriTitle;
            ret.resetAppId = intentBuilder.resetAppId;
            ret.resumeApp = intentBuilder.resumeApp;

            return ret;
        }

        public IntentBuilder setUri(@NonNull MlnUri uri, @NonNull String title) {
            uriOptional = Optional.of(uri);
            uriTitle = Optional.of(title);
            return this;
        }

        public IntentBuilder resetAppId(boolean reset) {
            resetAppId = reset;
            return this;
        }

        public IntentBuilder resumeApp(boolean reset) {
            resumeApp = reset;
            return this;
        }

        public Intent createIntent(Context context) {
            final Intent routeIntent = new Intent(context, RouterActivity.class);

            int flags;
            // Without resume, the existing task is cleared so the routed stack replaces it. With
            // resume, only NEW_TASK is set.
            if (!resumeApp) {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK;

                Timber.d("createIntent -> will reset the app");
            } else {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                Timber.d("createIntent -> app will resume");
            }
            routeIntent.setFlags(flags);


            // URI and title are added together or not at all. setUri is the only setter, and it
            // fills both.
            if (uriOptional.isPresent() &&
                    uriTitle.isPresent()) {
                Timber.d("createIntent -> Adding Uri to intent %s, %s", uriTitle.get(), uriOptional.get());
                routeIntent.putExtra(EXTRA_LAUNCH_URI, uriOptional.get());
                routeIntent.putExtra(EXTRA_LAUNCH_TITLE, uriTitle.get());
            }
            // The timestamp is added to every intent, quit intents included, so the duplicate
            // check in onCreate always has a value to compare.
            routeIntent.putExtra(EXTRA_INTENT_TIMESTAMP, intentCreationTime);

            if (resetAppId) {
                Timber.d("createIntent -> Will reset the app id");
                routeIntent.putExtra(EXTRA_RESET_APP_ID, true);
            }
            return routeIntent;
        }

    }

}
