/*
 * Acts as an invisible trampoline for ad taps. newIntent() packs a serializable ad and an optional
 * view label into extras, and onCreate() reads them back, logs the click with the metric service,
 * opens the ad's click target with ACTION_VIEW, and finishes at once. The click is handled only on
 * a fresh creation, so a recreated activity does not count it twice.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.common.base.Strings;

import timber.log.Timber;

/**
 * Opened by a tap on one of the app's own ads: records the click with the ad server and opens
 * the ad's click target in the browser, then finishes (it shows nothing itself).
 */
public class LauncherActivity extends Activity {
    private static final String TAG = LauncherActivity.class.getSimpleName();
    private static final String EXTRA_AD = TAG + ".AD";
    private static final String EXTRA_ATTACHED_TO_VIEW = TAG + ".ATTACHED_TO_VIEW";

    public static Intent newIntent(Context context, MlnAd ad) {
        return newIntent(context, ad, null);
    }

    public static Intent newIntent(Context context, MlnAd ad, @Nullable String attachedToView) {
        final Intent intent = new Intent(context, LauncherActivity.class);
        intent.putExtra(EXTRA_AD, ad);
        intent.putExtra(EXTRA_ATTACHED_TO_VIEW, attachedToView);
        // Starting an activity from a context that is not an Activity, such as the application
        // context, requires FLAG_ACTIVITY_NEW_TASK; from an Activity the new screen joins that
        // Activity's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MlnAd ad = (MlnAd) getIntent().getSerializableExtra(EXTRA_AD);
        if (ad == null) {
            Timber.w("%s started without an ad", TAG);
        } else if (savedInstanceState == null) {
            Timber.d("Ad %s (%s) clicked from %s", ad.getId(), ad.getType(),
                    getIntent().getStringExtra(EXTRA_ATTACHED_TO_VIEW));
            MlnAdMetricServiceUtils.logAdagogoClick(getApplicationContext(), ad);
            openClickTarget(ad);
        }
        // Finishes on every path, including a missing ad, so the user never sees this empty
        // screen.
        finish();
    }

    private void openClickTarget(MlnAd ad) {
        final String target = ad.getClickTargetUrl();
        if (Strings.isNullOrEmpty(target)) {
            Timber.d("Ad %s has no click target", ad.getId());
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "No activity to open ad click target %s", target);
        }
    }
}
