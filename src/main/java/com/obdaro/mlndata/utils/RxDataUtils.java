/*
 * Holds the data layer's shared Gson and the Rx helpers around it. responseAsType turns OkHttp
 * responses into parsed objects by way of parseBody. parseBody unpacks gzip when the first two
 * bytes are the gzip magic, takes the charset from the content type and parses with that same
 * Gson. The STRING_AS_* mappers read loosely typed strings into booleans and numbers, giving null
 * where they can't. Small adapters turn Rx Func1 into a Guava Predicate or Function.
 */
package com.obdaro.mlndata.utils;

import com.obdaro.mlndata.content.data.ArticleData;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * The JSON and Rx glue of the data layer.
 */
public enum RxDataUtils {
    /**
     * Having no constants, the enum can't be instantiated and serves only as a holder of static
     * members.
     */
    ;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int GZIP_MAGIC_1 = 0x1f;
    private static final int GZIP_MAGIC_2 = 0x8b;

    /**
     * Built once and shared by every helper here, so any change to its settings affects all
     * parsing in this class.
     */
    private static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(RawArticleContainer.class, new RawArticleContainerAdapter())
            .create();

    public static final Func1<String, Boolean> STRING_AS_BOOLEAN = new Func1<String, Boolean>() {
        @Override
        public Boolean call(String value) {
            Boolean result = null;
            if (value != null) {
                final String trimmed = value.trim();
                // Words are checked before numbers: " Yes " trims to "yes" and gives true, and
                // "NO" gives false.
                if ("true".equalsIgnoreCase(trimmed) || "yes".equalsIgnoreCase(trimmed)) {
                    result = true;
                } else if ("false".equalsIgnoreCase(trimmed) || "no".equalsIgnoreCase(trimmed)) {
                    result = false;
                } else {
                    // Any other text falls back to an integer: "0" gives false, "2" gives true,
                    // and "maybe" stays null, so callers can tell unreadable input from false.
                    final Integer number = STRING_AS_INTEGER.call(trimmed);
                    if (number != null) {
                        result = number != 0;
                    }
                }
            }
            return result;
        }
    };

    public static final Func1<String, Integer> STRING_AS_INTEGER = new Func1<String, Integer>() {
        @Override
        public Integer call(String value) {
            Integer result = null;
            if (!Strings.isNullOrEmpty(value)) {
                try {
                    // Trimmed before parsing, so " 42 " gives 42; a blank string passes the empty
                    // check but trims to "", which fails to parse and gives null.
                    result = Integer.parseInt(value.trim());
                } catch (NumberFormatException ignored) {
                    // not an integer
                }
            }
            return result;
        }
    };

    public static final Func1<String, Double> STRING_AS_DOUBLE = new Func1<String, Double>() {
        @Override
        public Double call(String value) {
            Double result = null;
            if (!Strings.isNullOrEmpty(value)) {
                try {
                    // Works like the integer mapper: " 2.5 " gives 2.5, and anything
                    // Double.parseDouble rejects gives null.
                    result = Double.parseDouble(value.trim());
                } catch (NumberFormatException ignored) {
                    // not a number
                }
            }
            return result;
        }
    };

    /**
     * The Gson of the data layer: it reads and writes only fields marked with {@code @Expose},
     * and keeps the raw JSON of each feed item next to its parsed {@link ArticleData}.
     */
    public static Gson gson() {
        return GSON;
    }

    /**
     * Decodes each response body (gzip is detected by its magic bytes and unpacked) and parses
     * it as JSON into the given type with {@link #gson()}. The body is closed afterwards.
     * An unreadable body, broken JSON or an empty document ends in onError.
     */
    public static <T> Observable.Transformer<Response, T> responseAsType(final Class<T> type) {
        return new Observable.Transformer<Response, T>() {
            @Override
            public Observable<T> call(Observable<Response> responseObservable) {
                // concatMap handles one response at a time, so parsed results come out in the
                // order of their responses.
                return responseObservable.concatMap(new Func1<Response, Observable<T>>() {
                    @Override
                    public Observable<T> call(final Response response) {
                        // The body is read only when this inner Observable is subscribed.
                        return Observable.create(new Observable.OnSubscribe<T>() {
                            @Override
                            public void call(Subscriber<? super T> subscriber) {
                                final T result;
                                try {
                                    result = parseBody(response, type);
                                } catch (IOException | JsonParseException | IllegalStateException e) {
                                    subscriber.onError(e);
                                    return;
                                }
                                // Exactly one value, then completion, for each response.
                                subscriber.onNext(result);
                                subscriber.onCompleted();
                            }
                        });
                    }
                });
            }
        };
    }

    private static <T> T parseBody(Response response, Class<T> type) throws IOException {
        final ResponseBody body = response.body();
        // A response without a body fails as an IOException that names the request url.
        if (body == null) {
            throw new IOException("Response without a body from " + response.request().url());
        }
        try {
            final InputStream stream = unzipIfNeeded(body.byteStream());
            final MediaType contentType = body.contentType();
            // The charset named in Content-Type wins; with no content type, or none in it, UTF-8
            // is used.
            final Charset charset = contentType == null ? UTF_8 : contentType.charset(UTF_8);
            final Reader reader = new InputStreamReader(stream, charset);
            final T result = GSON.fromJson(reader, type);
            // Gson gives null for an empty document; that null becomes a JsonSyntaxException, so
            // callers never receive a null result.
            if (result == null) {
                throw new JsonSyntaxException("Empty document from " + response.request().url());
            }
            return result;
        } finally {
            // Closing in finally releases the body whether parsing succeeded or threw.
            body.close();
        }
    }

    private static InputStream unzipIfNeeded(InputStream source) throws IOException {
        final BufferedInputStream buffered = new BufferedInputStream(source);
        // The mark lets the two peeked bytes be pushed back, so the returned stream still starts
        // at the first byte; a body shorter than two bytes reads -1 and passes on unzipped.
        buffered.mark(2);
        final int first = buffered.read();
        final int second = buffered.read();
        buffered.reset();
        final InputStream result;
        if (first == GZIP_MAGIC_1 && second == GZIP_MAGIC_2) {
            result = new GZIPInputStream(buffered);
        } else {
            result = buffered;
        }
        return result;
    }

    /**
     * @return a Guava predicate that holds where the Rx filter returns true
     */
    public static <T> Predicate<T> filterAsPredicate(final Func1<? super T, Boolean> filter) {
        return new Predicate<T>() {
            @Override
            public boolean apply(T input) {
                // Boolean.TRUE.equals treats a null from the filter as false instead of failing on
                // unboxing.
                return Boolean.TRUE.equals(filter.call(input));
            }
        };
    }

    /**
     * Adapts an Rx Func1 to a Guava Function by calling it on each input.
     */
    public static <A, B> Function<A, B> funcAsFunction(final Func1<? super A, ? extends B> func) {
        return new Function<A, B>() {
            @Override
            public B apply(A input) {
                return func.call(input);
            }
        };
    }

    /**
     * @return a mapper that parses a JSON string with {@link #gson()}; it returns null for
     * broken JSON, so that a setting holding it reads as absent
     */
    public static <T> Func1<String, T> mapJsonFromString(final Class<T> type) {
        return new Func1<String, T>() {
            @Override
            public T call(String json) {
                T result = null;
                try {
                    // Only JsonParseException is caught, so broken JSON yields null, the same as
                    // an absent setting.
                    result = GSON.fromJson(json, type);
                } catch (JsonParseException e) {
                    // broken JSON reads as no value
                }
                return result;
            }
        };
    }

    /**
     * Keeps the JSON of a feed item as text and parses it into ArticleData.
     */
    private static class RawArticleContainerAdapter implements JsonDeserializer<RawArticleContainer> {
        @Override
        public RawArticleContainer deserialize(JsonElement json, Type typeOfT,
                                               JsonDeserializationContext context) throws JsonParseException {
            // Feed items that are arrays, primitives or JSON null are rejected here, with the
            // offending JSON in the message.
            if (!json.isJsonObject()) {
                throw new JsonParseException("A feed item must be an object: " + json);
            }
            // Deserializing as ArticleData, not RawArticleContainer, uses that class's own
            // handling instead of calling this adapter again.
            final ArticleData data = context.deserialize(json, ArticleData.class);
            // json.toString() is the element written back out as JSON text, kept next to the
            // parsed data.
            return new RawArticleContainer(json.toString(), data);
        }
    }
}
