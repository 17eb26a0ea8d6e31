/*
 * Records whether the user chose push notifications in a welcome wizard and applies that choice
 * when the wizard ends. The flag starts from the constructor argument and can change through
 * setPushEnabled. When the wizard completes, PushUtils opts the user in or out according to the
 * flag, and cancelling always opts out. Both callbacks take shared preferences and the existing
 * session from the given Context.
 */
package com.obdaro.android.mln.app.presenter;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;

public class PushWelcomePresenter implements WarmWelcomeActivity.WizardCompleteListener {
    private boolean pushEnabled;

    public PushWelcomePresenter(boolean checked) {
        this.pushEnabled = checked;
    }

    /**
     * Does nothing; the presenter needs no view state.
     */
    public void attachView() {}

    public void setPushEnabled(boolean enabeled) {
        pushEnabled = enabeled;
    }

    @Override
    public void onWizardComplete(Context context) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        MLNSession session = MLNSession.getExistingInstance(context);
        if (pushEnabled) {
            PushUtils.optIn(prefs, context, session);
        } else {
            PushUtils.optOut(prefs, context, session);
        }
    }

    @Override
    public void onWizardCancelled(Context context) {
        // Cancelling ignores pushEnabled, so push stays off even if the user had turned it on.
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        MLNSession session = MLNSession.getExistingInstance(context);
        PushUtils.optOut(prefs, context, session);
    }
}
