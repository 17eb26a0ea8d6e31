/*
 * Supplies a loading step that does no loading work. Its deferred observable emits one
 * LoadingResult that carries only this class's tag and the elapsed time, with no applier. The
 * session restart hook only logs a debug line.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.mlndata.SettingRetriever;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class RevealLoader implements Func0<Observable<LoadingResult>> {
    public static final String TAG = RevealLoader.class.getSimpleName();

    public static Observable<LoadingResult> create(Context context, final SettingRetriever settings) {
        // Because of defer, call() runs once per subscription, so the elapsed time is read when
        // subscribed rather than when create() is called.
        return Observable.defer(new RevealLoader(context, settings));
    }
    /**
     * Both arguments are ignored, so nothing is kept from them.
     */
    private RevealLoader(Context context, SettingRetriever settings) {}
    @Override
    public Observable<LoadingResult> call() {
        long elapsed = AppLoadingActivity.getElapsedMs();
        Timber.d("Reveal not included in build!");
        return Observable.just(new LoadingResult(TAG, elapsed));
    }

    public static void restartForActiveSessionIfNecessary(Context context, String sessionId) {
        Timber.d("Reveal not included in build!");
    }

}
