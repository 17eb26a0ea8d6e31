/*
 * Wraps a blocking push-token request in an RxJava Observable that runs on the io scheduler and
 * emits one Optional, then completes, while the subscriber is still subscribed. create is the
 * entry point, and it gives the constructor the application context so the observable holds no
 * activity. call has three outcomes. It returns absent when there is no sender id or when
 * checkPlayServices fails, and it asks for a token otherwise. The result is present only for a
 * non-empty token.
 */
package com.obdaro.android.mln.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Fetches this install's GCM push token for a sender (the app's push project id).
 * Emits {@link Optional#absent()} when the device can't receive pushes (no Play services, no sender,
 * or the token request fails), so loading never stops on push.
 */
public class InstanceIdObservable implements Observable.OnSubscribe<Optional<String>> {
    private static final String TAG = InstanceIdObservable.class.getSimpleName();

    private final Context context;
    private final String senderId;

    public static Observable<Optional<String>> create(Context context, String senderId) {
        // subscribeOn(Schedulers.io()) moves call off the subscribing thread, because getToken
        // blocks on the network.
        return Observable.create(new InstanceIdObservable(context.getApplicationContext(), senderId))
                .subscribeOn(Schedulers.io());
    }

    private InstanceIdObservable(Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    @Override
    public void call(Subscriber<? super Optional<String>> subscriber) {
        Optional<String> token = Optional.absent();
        if (Strings.isNullOrEmpty(senderId)) {
            Timber.w("%s: no push sender id, push is unavailable", TAG);
        } else if (PushUtils.checkPlayServices(context)) {
            try {
                final String gcmToken = InstanceID.getInstance(context)
                        .getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                // emptyToNull followed by fromNullable turns both a null token and an empty token
                // into absent, so a present value is always a non-empty string.
                token = Optional.fromNullable(Strings.emptyToNull(gcmToken));
                Timber.d("%s: received push token %s", TAG, gcmToken);
            } catch (IOException e) {
                Timber.w(e, "%s: unable to get a push token for sender %s", TAG, senderId);
            }
        }
        // The token is fetched even if the subscriber has left, but it is delivered only while the
        // subscriber is still subscribed. onCompleted follows onNext, so operators such as first()
        // or toBlocking() finish.
        if (!subscriber.isUnsubscribed()) {
            subscriber.onNext(token);
            subscriber.onCompleted();
        }
    }
}
