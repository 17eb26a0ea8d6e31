/*
 * Groups static helpers for the general push-notification topic: a cached Play Services check, a
 * label for each opt-in status, and the opt-in and opt-out flows. optIn and optOut share one
 * static Subscription, so starting either cancels any request the other left in flight. Each flow
 * records an analytics event, then persists the new status, then calls the push service if a token
 * is available. getUnsubGeneralPushObservable builds the same unsubscribe call starting from an
 * instance-id token instead of the stored token.
 */
package com.obdaro.android.mln.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.obdaro.mlndata.push.service.GeneralPushService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.Optional;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

public class PushUtils {
    private static final String TAG = PushUtils.class.getSimpleName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Only a successful result is cached, so on a device without Play Services the check is
     * repeated on every call.
     */
    private static boolean playAlreadyVerified = false;
    /**
     * Shared by optIn and optOut, so at most one subscribe or unsubscribe request is observed at a
     * time.
     */
    private static Subscription pushSubscription = null;

    /**
     * Preference keys are prefixed with the simple class name, giving "PushUtils.SETTING_SOUND".
     */
    public static final String SETTING_SOUND = TAG + ".SETTING_SOUND";
    public static final String SETTING_VIBRATE = TAG + ".SETTING_VIBRATE";

    public static final int OPTED_IN = 1;
    public static final int OPTED_OUT = 2;
    public static final int NOT_YET_ASKED = 3;

    @IntDef({OPTED_IN, OPTED_OUT, NOT_YET_ASKED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UserOptStatus {
    }

    public static String getOptionString(int pushOption)
    {
        // Any value other than the three constants, including 0, maps to "Unknown".
        return pushOption == OPTED_IN ? "Opted in" : pushOption == OPTED_OUT ? "Opted out" : pushOption == NOT_YET_ASKED ? "Not yet asked" : "Unknown";
    }

    public static Observable<GeneralSubscriptionResponse> getUnsubGeneralPushObservable(
            Context context,
            String senderId,
            final GeneralPushService service) {
        // The token is received as an Optional, and an absent token ends the chain here instead of
        // reaching the service.
        return InstanceIdObservable.create(context, senderId).flatMap(new Func1<Optional<String>, Observable<GeneralSubscriptionResponse>>() {
            @Override
            public Observable<GeneralSubscriptionResponse> call(Optional<String> token) {
                if (!token.isPresent()) {
                    // Thrown inside the flatMap function, RxJava delivers this to the subscriber's
                    // onError rather than to the caller of this method.
                    throw new IllegalArgumentException("Cannot unsubscribe, token not available!");
                }
                return service.unsubscribeFromGeneral(token.get());
            }
        });
    }
    /**
     * Checks whether the device has Google Play Services available.
     * A successful check is remembered and not repeated.
     */
    static boolean checkPlayServices(Context context) {
        // After the first success, later calls return true without querying Play Services again.
        if (!playAlreadyVerified) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (resultCode != ConnectionResult.SUCCESS) {

                Timber.i("This device is does not have Play Services available.");
                return false;
            }
            playAlreadyVerified = true;
        }
        return true;
    }

    public static void optIn(SharedPreferences prefs, Context context, MLNSession session) {

        // Unsubscribing stops the earlier request's callbacks, so a quick opt-in then opt-out logs
        // only the outcome of the latest call.
        if (pushSubscription != null) {
            pushSubscription.unsubscribe();
        }
        GeneralPushService generalPushService = MobileLocalNews.getPushModule().getGeneralPushService();
        Optional<String> token = MobileLocalNews.getPushModule().getGcmPushToken();
        // The event is built from the status read before it is overwritten, so it records the
        // change from the old value to OPTED_IN.
        Event e = session.getEventFactory().createPushOptEvent(Persistence.getUserOptInStatus(prefs), OPTED_IN);
        session.recordEvent(e);
        Persistence.setUserOptInStatus(prefs, OPTED_IN);
        // With no token, the status is still saved and the event still recorded; only the server
        // subscription is skipped, and only an error log shows that.
        if (token.isPresent()) {
            pushSubscription = generalPushService.subscribeToGeneral(token.get()).subscribe(new Action1<GeneralSubscriptionResponse>() {
                @Override
                public void call(GeneralSubscriptionResponse generalSubscriptionResponse) {
                    Timber.d("general push subscription success: " + generalSubscriptionResponse.getToken());
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Timber.e(throwable, "general push subscription failure");
                }
            });
        } else {
            Timber.e("Cannot subscribe during opt-in because push token is absent!");
        }
    }

    public static void optOut(SharedPreferences prefs, Context context, MLNSession session) {

        // Same sequence as optIn: cancel the previous request, record the change from the stored
        // status to OPTED_OUT, persist it, then unsubscribe if a token exists.
        if (pushSubscription != null) {
            pushSubscription.unsubscribe();
        }
        GeneralPushService generalPushService = MobileLocalNews.getPushModule().getGeneralPushService();
        Optional<String> token = MobileLocalNews.getPushModule().getGcmPushToken();
        Event e = session.getEventFactory().createPushOptEvent(Persistence.getUserOptInStatus(prefs), OPTED_OUT);
        session.recordEvent(e);
        Persistence.setUserOptInStatus(prefs, OPTED_OUT);
        if (token.isPresent()) {
            pushSubscription = generalPushService.unsubscribeFromGeneral(token.get()).subscribe(new Action1<GeneralSubscriptionResponse>() {
                @Override
                public void call(GeneralSubscriptionResponse generalSubscriptionResponse) {
                    Timber.d("general push unsub success: " + generalSubscriptionResponse.getToken());
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Timber.e(throwable, "general push unsub failure");
                }
            });
        } else {
            Timber.e("Cannot unsubscribe during opt-opt because push token is absent!");
        }
    }
}
