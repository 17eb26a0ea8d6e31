package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.UpdateUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.google.common.base.Optional;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

/**
 * Checks the installed app version against the minimum version the app's settings require
 * (setting ANDROID_MIN_VERSION, e.g. "v4.22"). When the app is too old the loader asks the loading
 * screen to offer the update (store page from setting ANDROID_UPDATE_URL, else the app's store page)
 * and holds the loading until the user answers: "update" opens the store, "ignore" opens the app.
 */
public class AppUpdateCheckLoader implements Func0<Observable<LoadingResult>> {
    public static final String TAG = AppUpdateCheckLoader.class.getSimpleName();
    static final String SETTING_MIN_VERSION = "ANDROID_MIN_VERSION";
    static final String SETTING_UPDATE_URL = "ANDROID_UPDATE_URL";

    public static Observable<LoadingResult> create(Context context) {
        return Observable.defer(new AppUpdateCheckLoader());
    }

    private AppUpdateCheckLoader() {
    }

    @Override
    public Observable<LoadingResult> call() {
        final long startMs = AppLoadingActivity.getElapsedMs();
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        final Optional<String> minVersion = settings.getSettingForKey(SETTING_MIN_VERSION);
        if (minVersion.isPresent() && DataUtils.compareToCurrentAppVersion(minVersion.get()) > 0) {
            final String url = settings.getSettingForKey(SETTING_UPDATE_URL).or(BuildConfig.APP_SHARE_LOCATION);
            final UpdateUtils.UpdateVersionInfo info = new UpdateUtils.UpdateVersionInfo(minVersion.get(), url);
            Timber.i("App version %s is older than the required %s, requesting an update", BuildConfig.VERSION_NAME, minVersion.get());
            final LoadingResult result = new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
                @Override
                public void applyLoadingResult(@NonNull AppLoadingActivity activity) {
                    activity.requestAppUpdate(info);
                }
            });
            // the user's answer to the update dialog decides how the app goes on
            return Observable.just(result).concatWith(Observable.<LoadingResult>never());
        }
        return Observable.just(new LoadingResult(TAG, startMs));
    }
}
