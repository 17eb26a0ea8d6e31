/*
 * Provides a deferred app-loading step that starts push registration in the background and reports
 * its own result right away, without waiting for the network. When push is supported and a token
 * exists, call builds three streams: breaking-news subscribe or unsubscribe from the stored opt-in
 * status, subscribe or unsubscribe for each weather channel, and unsubscribes for channel removals
 * saved in preferences. These are merged and each emission is logged as a LoadingResult. The
 * subscription is handed to the push module's background subscription holder.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannels;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.obdaro.mlndata.push.service.GeneralPushService;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

import timber.log.Timber;

public class PushRegistoryLoader implements Func0<Observable<LoadingResult>> {
    public static final String TAG = PushRegistoryLoader.class.getSimpleName();
    private final WeakReference<Context> wAppContext;
    private final SharedPreferences prefs;
    private final SettingRetriever settings;

    /**
     * Observable.defer runs call only when subscribed, and again on each new subscription, so the
     * token, module state and preferences are read at that moment. Only the application context is
     * passed in.
     */
    public static Observable<LoadingResult> create(Context context, SharedPreferences prefs, SettingRetriever settings) {
        return Observable.defer(new PushRegistoryLoader(context.getApplicationContext(),prefs,settings));
    }

    private PushRegistoryLoader(Context context, SharedPreferences prefs, SettingRetriever settings) {
        this.wAppContext = new WeakReference<Context>(context);
        this.prefs = prefs;
        this.settings = settings;
    }


    @Override
    public Observable<LoadingResult> call() {
        // The same start time is shared by the returned result and every background result, so
        // each logged completion message measures from the start of this step.
        final long startMs = AppLoadingActivity.getElapsedMs();
        Timber.d("Starting push registry loading at %s",startMs);
        PushModule pushModule = MobileLocalNews.getPushModule();
        WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        Optional<String> tokenOptional = pushModule.getGcmPushToken();
        LoadingResult result;
        // All three checks must pass; a missing token alone is enough to skip registration.
        if (pushModule.doesDeviceSupportPush() && pushModule.doesAppSupportPush() && tokenOptional.isPresent()){
            String token = tokenOptional.get();
            Observable<String> breakingNewsPush = refreshBreakingNewsRegistration(pushModule.getGeneralPushService(), token, Persistence.getUserOptInStatus(prefs));
            Observable<String> weatherChannelPush = registerWeatherChannels(pushModule.getChannelPushService(),token,weatherModule.getManager());
            Observable<String> weatherChannelCleanup = cleanupDeferredChannelRemoval(pushModule.getChannelPushService(), token,Persistence.getDeferredUnregisterRequests(prefs))
                    .doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            Persistence.clearDeferredUnregisterRequests(prefs);
                        }
                    });

            // If any merged source errors, merge passes the error to the error handler and
            // unsubscribes the others, so the remaining registrations and the deferred-request
            // clearing stop.
            Subscription subscription = Observable.merge(breakingNewsPush, weatherChannelPush,weatherChannelCleanup)
                    .map(new Func1<String, LoadingResult>() {
                        @Override
                        public LoadingResult call(String s) {
                            return new LoadingResult(TAG+" "+s,startMs);
                        }
                    }).subscribe(new Action1<LoadingResult>() {
                        @Override
                        public void call(LoadingResult loadingResult) {
                            // The completion message is computed with the elapsed time at
                            // emission, not at start.
                            Timber.d("PushRegistry %s",  loadingResult.getCompletionMessage(AppLoadingActivity.getElapsedMs()));
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.d(throwable, "Push error");
                        }
                    }, new Action0() {
                        @Override
                        public void call() {
                            Timber.d("Push registration is now complete");
                        }
                    });
            // Registration keeps running after this method returns; the push module holds the
            // subscription rather than this loader.
            pushModule.getBackgroundPushSub().add(subscription);
            result = new LoadingResult(TAG + " started background push registration", startMs);
        }else{
            result= new LoadingResult(TAG+" skipping push registration",startMs);
        }
        // Emits one result and completes immediately, in both branches, so loading never waits on
        // push network calls.
        return Observable.just(result);
    }

    private Observable<String> refreshBreakingNewsRegistration(GeneralPushService pushService, String token, int currentUserStatus) {
        Observable<GeneralSubscriptionResponse> pushObservable;
        final String actionName;
        // Only a status of exactly 1 subscribes; any other value unsubscribes. For example, 1
        // yields "Breaking news (register)".
        if (currentUserStatus == 1){
            pushObservable = pushService.subscribeToGeneral(token);
            actionName="register";
        }else{
            pushObservable = pushService.unsubscribeFromGeneral(token);
            actionName="unregister";
        }
        return pushObservable.map(new Func1<GeneralSubscriptionResponse, String>() {
            @Override
            public String call(GeneralSubscriptionResponse generalSubscriptionResponse) {
                return String.format("Breaking news (%s)",actionName);
            }
        });
    }

    private Observable<String> registerWeatherChannels(final ChannelPushService pushService, final String token, final ChannelManager<WeatherContentChannel> manager) {
        // Only channels kept by filterByPushState(true) get a request; each channel's user config
        // then picks subscribe or unsubscribe.
        Observable<Observable<String>> wxRegistrations = Observable.from(manager.getAllChannels())
                .filter(ContentChannels.<WeatherContentChannel>filterByPushState(true))
        .map(new Func1<WeatherContentChannel, Observable<String>>() {
            @Override
            public Observable<String> call(WeatherContentChannel userPushChannel) {
                final String channelId = userPushChannel.getChannelId();
                final String action;
                Observable<PushSubscriptionResponse> endpointResult;
                // If getConfig returns null for a channel, isUserPush throws inside map and the
                // whole merged stream errors.
                UserChannelConfig userPushChannelConfig = manager.getConfig(channelId);
                if (userPushChannelConfig.isUserPush()) {
                    endpointResult = pushService.subscribeToChannel(token, channelId);
                    action = "subscribe";
                } else {
                    endpointResult = pushService.unsubscribeToChannel(token, channelId);
                    action = "unsubscribe";
                }
                return  endpointResult.map(toResponseString(action, channelId));
            }
        });
        // Flattens the per-channel requests so they all run independently; with no matching
        // channels it completes without emitting.
        return  Observable.merge(wxRegistrations);
    }

    private Observable<String> cleanupDeferredChannelRemoval(final ChannelPushService pushService, final String token, Iterable<String> unregisterRequests) {
        // Sends one unsubscribe per stored id, so a duplicated id is sent twice.
        Observable<Observable<String>> wxCleanup = Observable.from(unregisterRequests)
                .map(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(final String channelId) {
                        return  pushService.unsubscribeToChannel(token, channelId)
                                .map(toResponseString("wx cleanup",channelId));

                    }
                });
        return  Observable.merge(wxCleanup);
    }

    /**
     * For example, action "subscribe", channel "c1" and endpoint "e" give "Weather Push subscribe
     * c1 - e".
     */
    private Func1<PushSubscriptionResponse, String> toResponseString(final String action, final String channelId){
        return new Func1<PushSubscriptionResponse, String>() {
            @Override
            public String call(PushSubscriptionResponse pushSubscriptionResponse) {
                return String.format("Weather Push %s %s - %s", action, channelId, pushSubscriptionResponse.getEndpointArn());
            }
        };
    }

}
