/*
 * Builds the app's AdModule as one step of app loading and wraps it in a LoadingResult. create
 * defers the work until subscription and runs it on the RxJava io scheduler. call reads the
 * context through a weak reference, derives the ad-targeting UUID hash, and maps the module
 * emitted by AdModule.create into a result whose applier passes it to
 * AppLoadingActivity.applyAdModule. If the context has been cleared before subscription, the
 * stream ends with an error instead of a result.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.mlndata.SettingRetriever;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Generate AdModule to use throughout the application.
 */
public class AdModuleLoader implements Func0<Observable<LoadingResult>> {
    @NonNull
    public static final String TAG = AdModuleLoader.class.getSimpleName();
    @NonNull
    private final SettingRetriever settings;
    /**
     * Held weakly, so a pending loader does not by itself keep the Context reachable; call
     * re-reads it and handles the cleared case.
     */
    @NonNull
    private final WeakReference<Context> wContext;
    @NonNull
    private final SharedPreferences prefs;

    /**
     * Returns a cold observable: nothing runs until subscription, and each subscription invokes
     * call() again on an io thread, so a second subscriber triggers AdModule.create a second time.
     */
    @NonNull
    public static Observable<LoadingResult> create(@NonNull Context context, @NonNull SettingRetriever settings) {
        return Observable
                .defer(new AdModuleLoader(context, settings))
                .subscribeOn(Schedulers.io());
    }

    private AdModuleLoader(@NonNull Context context, @NonNull SettingRetriever settings) {
        this.wContext = new WeakReference<>(context);
        this.settings = settings;
        // Preferences are fetched at construction while the context is still strongly held, unlike
        // the context itself, which is only kept weakly.
        prefs = MobileLocalNews.getSharedPreferences(context);
    }

    private static Func1<Throwable, LoadingResult> getSkipLoadingResultObservable() {
        return new Func1<Throwable, LoadingResult>() {
            @Override
            public LoadingResult call(Throwable throwable) {
                final LoadingResult result;
                if (throwable instanceof TimeoutException) {
                    result = getResultForFailure("Ad module creation timed-out");
                } else {
                    result = getResultForFailure("Ad module creation caused an error");
                }
                return result;
            }
        };
    }

    private static LoadingResult getResultForFailure(final String message) {
        return new LoadingResult(TAG, AppLoadingActivity.getElapsedMs()) {
            @NonNull
            @Override
            public String getCompletionMessage(long endMs) {
                final float duration = (float) (endMs - startMS) / 1000f;
                return message + String.format(" after %.3f seconds", duration);
            }
        };
    }

    @Override
    public Observable<LoadingResult> call() {
        // The start time is taken when the deferred work actually begins, so the completion
        // message measures from subscription rather than from create.
        final long startMs = AppLoadingActivity.getElapsedMs();
        Timber.d("Starting ad module creation at %d", startMs);

        Observable<LoadingResult> result;
        Context context = wContext.get();
        if (context == null) {
            Timber.d("Could not start ad module without context");
            // No AdModule can be built without a Context, so the stream terminates with this
            // IllegalStateException and emits no LoadingResult.
            result = Observable.error(new IllegalStateException("No context to use for starting ad module!"));
        } else {
            String adTargettedUuidHash = UserID.getUuidHash(context, true);
            result = AdModule
                    .create(adTargettedUuidHash, prefs, settings, context)
                    .map(new Func1<AdModule, LoadingResult>() {
                        @Override
                        public LoadingResult call(final AdModule adModule) {
                            // The applier only captures the module; it reaches the activity when
                            // applyResult is later called on this LoadingResult, not at emission
                            // time.
                            LoadingResult.Applier applier = new LoadingResult.Applier() {
                                @Override
                                public void applyLoadingResult(@NonNull AppLoadingActivity activity) {
                                    activity.applyAdModule(adModule);
                                }
                            };
                            return new LoadingResult(TAG, startMs, applier);
                        }
                    });
        }

        return result;
    }
}
