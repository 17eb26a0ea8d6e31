/*
 * Starts a new MLNSession as a loading step once the deferred observable is subscribed. It records
 * a loading-screen view event on that session and then emits a single LoadingResult tagged with
 * this class's name and the elapsed time. The result has no applier, so nothing is applied to the
 * activity afterwards.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class StartSessionLoader implements Func0<Observable<LoadingResult>> {
    public static final String TAG = StartSessionLoader.class.getSimpleName();
    /**
     * Held weakly, so this loader does not keep the context alive; if the context has been
     * collected by the time call() runs, the precondition below fails.
     */
    private final WeakReference<Context> wContext;

    public static Observable<LoadingResult> create(Context context){
        return Observable.defer(new StartSessionLoader(context));
    }
    private StartSessionLoader(Context context){
        this.wContext = new WeakReference<Context>(context);
    }

    @Override
    public Observable<LoadingResult> call() {
        Context context = wContext.get();
        // The NullPointerException thrown here is caught by Observable.defer and delivered to the
        // subscriber as onError, so no result is emitted.
        Preconditions.checkNotNull(context, "Unable to start a session from a null context");
        long elapsedTimeMs = AppLoadingActivity.getElapsedMs();
        Timber.d("Creating a new sessions at "+elapsedTimeMs);
        //start a new session
        MLNSession mlnSession = MLNSession.getNewInstance(context);
        // The event is created and recorded synchronously on the new session, before the result is
        // emitted.
        Event event = mlnSession.getEventFactory().createLoadingScreenViewEvent();
        mlnSession.recordEvent(event);
        return Observable.just(new LoadingResult(TAG,elapsedTimeMs));
    }
}
