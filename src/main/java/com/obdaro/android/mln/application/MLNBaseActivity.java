/*
 * Sends any activity created before the app has finished loading to the loading activity, passing
 * along the original intent, and finishes it.
 */
package com.obdaro.android.mln.application;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

import timber.log.Timber;

public abstract class MLNBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(!MobileLocalNews.isLoadingComplete()) {
            Timber.i("%s found Application is not loaded and requested LoadingActivity", this.getClass().getSimpleName());
            // Drops saved state so super.onCreate does not restore it into an activity that is
            // already finishing.
            savedInstanceState = null;
            Intent intent = AppLoadingActivity.newIntent(this, getIntent());
            startActivity(intent);
            finish();
        }
        super.onCreate(savedInstanceState);
    }
}
