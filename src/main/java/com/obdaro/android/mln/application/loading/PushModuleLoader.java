/*
 * Builds the PushModule as a deferred loading step and hands it to
 * AppLoadingActivity.applyPushModule through a LoadingResult applier. create wraps the loader in
 * Observable.defer without a scheduler, so call runs on whichever thread subscribes. call resolves
 * the context, and takes the network service and app id from MobileLocalNews. It overrides the app
 * id in test builds and maps the module emitted by PushModule.create into the result.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.support.annotation.NonNull;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

import timber.log.Timber;

public class PushModuleLoader implements Func0<Observable<LoadingResult>> {
    @NonNull
    public static final String TAG = PushModuleLoader.class.getSimpleName();

    @NonNull
    private final WeakReference<Context> wContext;
    @NonNull
    private final ContentRetriever content;
    @NonNull
    private final SettingRetriever settings;

    private PushModuleLoader(@NonNull final Context context,
                             @NonNull final ContentRetriever contentRetriever,
                             @NonNull SettingRetriever settings) {
        this.content = contentRetriever;
        this.settings = settings;
        this.wContext = new WeakReference<>(context);
    }

    @NonNull
    public static Observable<LoadingResult> create(@NonNull final Context context,
                                                   @NonNull ContentRetriever content,
                                                   @NonNull SettingRetriever settings) {
        final Func0<Observable<LoadingResult>> loader = new PushModuleLoader(context, content, settings);
        return Observable.defer(loader);
    }

    @Override
    public Observable<LoadingResult> call() {
        // Timed from subscription, since defer postpones call until then; the same startMs is
        // captured by the result built in map.
        final long startMs = AppLoadingActivity.getElapsedMs();
        Timber.d("Starting push module update at " + startMs);

        // If the weak reference was cleared, this throws NullPointerException with the given
        // message; because call runs inside defer, subscribers receive it as an observable error.
        final Context context = Preconditions.checkNotNull(wContext.get(), "Context must be available to create push module");
        final OkNetwork network = MobileLocalNews.getNetworkService();
        String appId = MobileLocalNews.getAppId();
        if(BuildConfig.TEST_MODE) {
            // test builds use a fixed app id for data
            appId = "1479";
        }
        return PushModule
                .create(context, network, content, settings, appId)
                .map(new Func1<PushModule, LoadingResult>() {
                    @Override
                    public LoadingResult call(final PushModule pushModule) {
                        // Emitting the result only carries the module; it is installed on the
                        // activity when applyResult is later called.
                        return new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(@NonNull AppLoadingActivity activity) {
                                activity.applyPushModule(pushModule);
                            }
                        });
                    }
                });
    }
}
