/*
 * Configures the Amazon A9 ad SDK from the A9_CONFIG setting as a loading step. call parses the
 * setting's JSON with the shared Gson into an ANineConfig. It sets the config's platform UUID as
 * the AdRegistration app key only when the config is enabled, has a non-empty UUID and has at
 * least one slot. When it finishes normally it emits a single LoadingResult with no applier,
 * whether or not the SDK was configured. create adds no scheduler, so the work runs on the
 * subscribing thread.
 */
package com.obdaro.android.mln.application.loading;

import android.support.annotation.NonNull;

import com.amazon.device.ads.AdRegistration;
import com.obdaro.android.mln.app.data.ads.ANineConfig;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class AmazonA9Loader implements Func0<Observable<LoadingResult>> {

    @NonNull
    public static final String TAG = AmazonA9Loader.class.getSimpleName();

    @NonNull
    private final SettingRetriever settings;

    private AmazonA9Loader(@NonNull SettingRetriever settings) {
        this.settings = settings;
    }

    public static Observable<LoadingResult> create(@NonNull SettingRetriever settings) {
        return Observable.defer(new AmazonA9Loader(settings));
    }

    @Override
    public Observable<LoadingResult> call() {
        final long startMs = AppLoadingActivity.getElapsedMs();

        final Optional<String> a9ConfigJsonString = settings.getSettingForKey("A9_CONFIG");
        if (a9ConfigJsonString.isPresent()) {
            Timber.d("Starting A9 SDK configuration at %s", startMs);

            final Gson gson = DataUtils.gson();
            // Malformed JSON makes fromJson throw; because this runs inside defer, that surfaces
            // as an error on the returned observable rather than a result.
            ANineConfig config = gson.fromJson(a9ConfigJsonString.get(), ANineConfig.class);

            // Example: a config that is enabled and has a UUID but an empty slot list skips
            // registration and only logs.
            if (config.isEnabled() && !Strings.isNullOrEmpty(config.getPlatformUuid()) && config.getSlots().size() > 0) {
                AdRegistration.setAppKey(config.getPlatformUuid());
                if("1479".equals("1042")) {
                    AdRegistration.enableLogging(true);
                    AdRegistration.enableTesting(true);
                }
            } else {
                Timber.d("A9 disabled or no adUnits configured");
            }
        } else {
            Timber.d("Skipping A9 SDK start");
        }

        return Observable.just(new LoadingResult(TAG, startMs));
    }
}
