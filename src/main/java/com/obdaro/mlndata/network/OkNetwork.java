/*
 * Declares the two ways to get a Response observable, plus shared transformers that turn a
 * Response into its body as a Reader, an InputStream or a String. Each transformer first maps the
 * Response to its ResponseBody with RESPONSE_TO_BODY and then applies one of the body functions.
 * The Reader and InputStream paths hand over an open body for the consumer to read, while the
 * String path reads the whole body and closes it.
 */
package com.obdaro.mlndata.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public interface OkNetwork {
    /**
     * Builds the request from a url string.
     */
    Observable<Response> getUrl(String url);
    /**
     * Runs a request that the caller has already built.
     */
    Observable<Response> execute(final Request request);

    /**
     * Used with compose, as in network.getUrl(u).compose(AS_READER).
     */
    Observable.Transformer<Response, Reader> AS_READER = new Observable.Transformer<Response, Reader>() {
        @Override
        public Observable<Reader> call(Observable<Response> responseObservable) {
            return responseObservable
                    .map(RESPONSE_TO_BODY)
                    .map(BODY_TO_READER);
        }
    };

    Observable.Transformer<Response, InputStream> AS_INPUT_STREAM = new Observable.Transformer<Response, InputStream>() {
        @Override
        public Observable<InputStream> call(Observable<Response> responseObservable) {
            return responseObservable
                    .map(RESPONSE_TO_BODY)
                    .map(BODY_TO_INPUT_STREAM);
        }
    };

    /**
     * Uses flatMap because BODY_TO_STRING returns an observable, which lets a read failure arrive
     * as an onError event instead of an exception thrown inside map.
     */
    Observable.Transformer<Response, String> AS_STRING = new Observable.Transformer<Response, String>() {
        @Override
        public Observable<String> call(Observable<Response> responseObservable) {
            return responseObservable
                    .map(RESPONSE_TO_BODY)
                    .flatMap(BODY_TO_STRING);
        }
    };

    public static Func1<Response, ResponseBody> RESPONSE_TO_BODY = new Func1<Response, ResponseBody>() {
        @Override
        public ResponseBody call(Response response) {
            return response.body();
        }
    };

    public static Func1<ResponseBody, Reader> BODY_TO_READER = new Func1<ResponseBody, Reader>() {
        @Override
        public Reader call(ResponseBody responseBody) {
            // OkHttp decodes with the charset from the Content-Type header and uses UTF-8 when
            // none is given.
            return responseBody.charStream();
        }
    };

    public static Func1<ResponseBody, InputStream> BODY_TO_INPUT_STREAM = new Func1<ResponseBody, InputStream>() {
        @Override
        public InputStream call(ResponseBody responseBody) {
            return responseBody.byteStream();
        }
    };

    public static Func1<ResponseBody, Observable<String>> BODY_TO_STRING = new Func1<ResponseBody, Observable<String>>() {
        @Override
        public Observable<String> call(final ResponseBody responseBody) {
            return Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    // result stays null when reading fails, so after the error nothing more is
                    // emitted. The finally block closes the body on both paths.
                    String result = null;
                    try {
                        result = responseBody.string();
                    } catch (IOException e) {
                        subscriber.onError(e);
                    } finally {
                        responseBody.close();
                    }

                    // The value is emitted only after the body has been closed.
                    if (result != null) {
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    }
                }
            });
        }
    };
}
