/*
 * Adapts an OkHttpClient's asynchronous calls to RxJava observables that emit a single Response.
 * getUrl builds a plain request from a url string, and both getUrl and execute go through
 * getNetworkResponse, which creates a new Call for each subscription and runs it through
 * CallOnSubscribe. The callback emits a successful response and then completes, or signals an
 * OkNetworkException on an IO failure or a non-successful status. Unsubscribing cancels the
 * underlying call.
 */
package com.obdaro.mlndata.network;

import com.obdaro.mlndata.content.exceptions.OkNetworkException;

import java.io.IOException;
import java.net.MalformedURLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class OkHttpNetworkClient implements OkNetwork {
    private final OkHttpClient httpClient;

    public OkHttpNetworkClient(@NotNull final OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public Observable<Response> getUrl(final String url) {
        final Request request;

        // A MalformedURLException is rethrown unchecked right away, when getUrl is called, not as
        // an error on the returned observable.
        try {
            request = getDefaultRequest(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Malformed url : " + url, e);
        }

        return getNetworkResponse(request);
    }

    @Override
    public Observable<Response> execute(Request request) {
        return getNetworkResponse(request);
    }

    protected Observable<Response> getNetworkResponse(final Request request) {
        // defer creates a fresh Call on every subscription, because an OkHttp Call can run only
        // once. subscribeOn puts the enqueue on the IO scheduler, and unsubscribeOn runs the
        // cancel action on the computation scheduler.
        return Observable.defer(new Func0<Observable<Response>>() {
            @Override
            public Observable<Response> call() {
                final Call call = httpClient.newCall(request);
                return Observable.create(new CallOnSubscribe(call));
            }
        })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.computation());
    }

    /**
     * Subclasses may override this to change how the request for getUrl is built.
     */
    protected Request getDefaultRequest(final String url) throws MalformedURLException {
        return new Request.Builder().url(url).build();
    }

    protected static class CallOnSubscribe implements Observable.OnSubscribe<Response> {
        private final Call okCall;

        public CallOnSubscribe(Call call) {
            okCall = call;
        }

        /**
         * The cancel action is registered before the call is enqueued, so unsubscribing at any
         * point, even before a reply arrives, cancels the call.
         */
        @Override
        public void call(final Subscriber<? super Response> subscriber) {
            //Propagate the unsubscription
            subscriber.add(Subscriptions.create(new Action0() {
                @Override
                public void call() {
                    okCall.cancel();
                }
            }));

            okCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A cancelled call still reports to onFailure; this check keeps that error
                    // from reaching a subscriber that has already gone.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new OkNetworkException(call.request(), e));
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!subscriber.isUnsubscribed()) {
                        // isSuccessful covers status codes 200 to 299. The Response is emitted
                        // with its body unread, and any other status becomes an error that carries
                        // the response.
                        if (response.isSuccessful()) {
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new OkNetworkException(response));
                        }
                    }
                }
            });
        }
    }

}
