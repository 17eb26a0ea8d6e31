/*
 * Forwards app lifecycle to the comScore library. attach configures comScore with the client id
 * and publisher secret given at construction, and marks the recorder configured only when both are
 * non-empty. startSession just runs attach. The pause and resume callbacks report foreground exit
 * and entry only after configuration has succeeded, so an incomplete config means no comScore call
 * is made.
 */
package com.obdaro.android.mln.session.comscore;

import android.app.Activity;
import android.content.Context;

import com.comscore.analytics.comScore;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.google.common.base.Strings;

import timber.log.Timber;

public class ComscoreEventRecorder extends BaseEventRecorder {

    private String mClientId;
    private String mPublisherSecret;
    /**
     * Package-private flag, set by attach once comScore has its context, name, client id and
     * secret. It gates the foreground calls below.
     */
    boolean isConfigured = false;

    public ComscoreEventRecorder(String clientId, String secret){
        mClientId = clientId;
        mPublisherSecret = secret;
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
        // Captures the process-wide default uncaught-exception handler before comScore is
        // configured, and reinstalls it at the end. When one was set, the handler in place after
        // attach is the one that was there before it.
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Context appContext = context.getApplicationContext();
        if(Strings.isNullOrEmpty(mClientId) || Strings.isNullOrEmpty(mPublisherSecret)){
            // Logs the client id as is, but the secret only as "<empty>" or "<set>", never its
            // value.
            Timber.d("Could not start comscore because part of config is invalid. ClientId:%s PubSecret:%s", mClientId,
                    Strings.isNullOrEmpty(mPublisherSecret) ? "<empty>" : "<set>");
        }else{
            comScore.setAppContext(appContext);
            comScore.setAppName(appName);
            comScore.setCustomerC2(mClientId);
            comScore.setPublisherSecret(mPublisherSecret);
            Timber.d("comScore configured and attached");
            isConfigured = true;
        }
        //put back the handler
        if(previousHandler != null)
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Override
    public void startSession(Context context, String appName,
                             String appVersion, ReadableSessionInfo session) {
        // Each session start reconfigures comScore through attach. appVersion is passed along, but
        // attach does not use it.
        attach(context,appName,appVersion);
        Timber.d("comScore notified of app start");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        if(isConfigured)
            comScore.onExitForeground();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if(isConfigured)
            comScore.onEnterForeground();
    }
}
