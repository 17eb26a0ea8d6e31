/*
 * Resolves the app's colour tint during loading and hands it to the loading activity through the
 * result's applier. In test-mode builds a JSON tint from the IN_APP_UI_TINT_COLOR setting is tried
 * first. Otherwise, or when that setting is missing or empty, the tint falls back to the
 * color_tint resource with the flag false. The tint reaches the activity only when the activity
 * runs the applier.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import rx.Observable;
import rx.functions.Func0;

public class ThemeLoader implements Func0<Observable<LoadingResult>> {

    private final SettingRetriever settings;
    private final Context context;

    public static Observable<LoadingResult> create(Context context, SettingRetriever settingRetriever){
        return Observable.defer(new ThemeLoader(context,settingRetriever));
    }

    private ThemeLoader(Context context, SettingRetriever settings) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public Observable<LoadingResult> call() {
        long startMs = AppLoadingActivity.getElapsedMs();
        AppColorUtils.Tint tint = null;
        if (BuildConfig.TEST_MODE){
            Optional<String> tintRaw = settings.getSettingForKey("IN_APP_UI_TINT_COLOR");
            // orNull turns an absent setting into null, so a missing setting and an empty string
            // both skip JSON parsing.
            if (!Strings.isNullOrEmpty(tintRaw.orNull())){
                tint = AppColorUtils.Tint.fromJsonString(DataUtils.gson(),tintRaw.orNull());
            }
        }

        // Reached in non-test builds, when the setting is missing or empty, or when parsing yields
        // null.
        if (tint == null){
            int colorInt = ContextCompat.getColor(context, R.color.color_tint);
            tint = new AppColorUtils.Tint(colorInt,false);
        }

        // Copied to a final local so that the anonymous Applier can capture it.
        final AppColorUtils.Tint appTint = tint;
        // Labelled with the literal "Theme Loader", because this class defines no TAG.
        LoadingResult result = new LoadingResult("Theme Loader",startMs, new LoadingResult.Applier() {
            @Override
            public void applyLoadingResult(AppLoadingActivity activity) {
                activity.applyColorTint(appTint);
            }
        });
        return Observable.just(result);
    }
}
