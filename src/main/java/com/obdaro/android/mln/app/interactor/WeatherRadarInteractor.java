/*
 * Turns the radar service's layer sequences into map overlays for a Receiver. Both fetches take
 * the first RadarLayerSequence the service emits and use its latest tile URL. fetchOverlaySequence
 * wraps that URL in a tile overlay, while fetchAnimatedRadarOverlayImage builds a GIF request for
 * a region on the same host and downloads the bytes through OkNetwork. The two fetches share one
 * subscription field, so starting either one cancels whichever is still in flight. Results and
 * errors are delivered on the main thread, and errors from both fetches go to radarSequenceFailed.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.radar.layer.RadarLayerSequence;
import com.obdaro.mlndata.radar.service.RadarLayer;
import com.obdaro.mlndata.radar.service.RadarRequestException;
import com.obdaro.mlndata.radar.service.RadarService;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Fetches the radar overlays: the newest frame of a map layer as tiles, or the animated radar
 * image of a region.
 */
public interface WeatherRadarInteractor {

    /**
     * Fetches the newest frame of the layer; the receiver gets it on the main thread.
     */
    void fetchOverlaySequence(RadarLayer layer, Receiver receiver);

    /**
     * Fetches the animated (GIF) radar image of the region, of the given size in dp; the receiver
     * gets it on the main thread.
     */
    void fetchAnimatedRadarOverlayImage(double minLatitude, double maxLatitude,
                                        double minLongitude, double maxLongitude,
                                        int width, int height, Receiver receiver);

    /**
     * Every callback is made on the main thread, and radarSequenceFailed serves both kinds of
     * fetch.
     */
    interface Receiver {
        void overlaySequenceAvailable(RadarLayer layer, WeatherTileOverlay overlay);

        void overlayImageAvailable(WeatherImageOverlay overlay);

        void radarSequenceFailed(Throwable error);
    }

    class Impl implements WeatherRadarInteractor {
        /**
         * Used only as a prefix in log messages.
         */
        private static final String TAG = WeatherRadarInteractor.class.getSimpleName();

        private final RadarService radarService;
        private final OkNetwork network;

        /**
         * Is never cleared when a fetch completes or fails; only cancel resets it.
         */
        private Subscription subscription = null;

        public Impl(RadarService radarService, OkNetwork network) {
            this.radarService = radarService;
            this.network = network;
        }

        @Override
        public void fetchOverlaySequence(final RadarLayer layer, final Receiver receiver) {
            cancel();
            // first() turns the sequence into a single shot: later emissions are ignored, and a
            // service that completes without emitting produces an error that goes to
            // radarSequenceFailed.
            subscription = radarService.getRadarSequence(layer)
                    .first()
                    .map(new Func1<RadarLayerSequence, WeatherTileOverlay>() {
                        @Override
                        public WeatherTileOverlay call(RadarLayerSequence sequence) {
                            return new WeatherTileOverlay(sequence.getLatestTileUrl());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<WeatherTileOverlay>() {
                        @Override
                        public void call(WeatherTileOverlay overlay) {
                            // The requested layer is passed back with the overlay, so the receiver
                            // can tell which layer the tiles belong to.
                            receiver.overlaySequenceAvailable(layer, overlay);
                        }
                    }, failure(receiver));
        }

        @Override
        public void fetchAnimatedRadarOverlayImage(final double minLatitude, final double maxLatitude,
                                                   final double minLongitude, final double maxLongitude,
                                                   final int width, final int height, final Receiver receiver) {
            cancel();
            // Always asks for the RADAR layer, whatever layer the tile overlay shows, and takes
            // only its first sequence.
            subscription = radarService.getRadarSequence(RadarLayer.RADAR)
                    .first()
                    .flatMap(new Func1<RadarLayerSequence, Observable<Response>>() {
                        @Override
                        public Observable<Response> call(RadarLayerSequence sequence) {
                            // Only the scheme, host, port and apiKey of the latest tile URL are
                            // kept; its path and other query parameters are dropped.
                            final HttpUrl url = animatedImageUrl(sequence.getLatestTileUrl(),
                                    minLatitude, maxLatitude, minLongitude, maxLongitude, width, height);
                            Timber.d("%s: animated radar <- %s", TAG, url);
                            // flatMap replaces the sequence with the HTTP response observable, so
                            // the download starts only after the sequence has arrived.
                            return network.getUrl(url.toString());
                        }
                    })
                    .map(new Func1<Response, WeatherImageOverlay>() {
                        @Override
                        public WeatherImageOverlay call(Response response) {
                            // The body is taken before the try, so the finally block can close the
                            // response on every path.
                            final ResponseBody body = response.body();
                            try {
                                // A failing status or a missing body becomes a
                                // RadarRequestException; for example, a 404 gives "HTTP 404". That
                                // exception and any IOException are wrapped in a RuntimeException
                                // because Func1 cannot throw checked exceptions, and Rx then
                                // routes the error to failure(receiver).
                                if (!response.isSuccessful() || body == null) {
                                    throw new RadarRequestException("Animated radar request failed: HTTP " + response.code());
                                }
                                return new WeatherImageOverlay(body.bytes());
                            } catch (IOException | RadarRequestException e) {
                                throw new RuntimeException(e);
                            } finally {
                                // Closes the response both after the bytes are read and after a
                                // failure, so the connection is released either way.
                                response.close();
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<WeatherImageOverlay>() {
                        @Override
                        public void call(WeatherImageOverlay overlay) {
                            receiver.overlayImageAvailable(overlay);
                        }
                    }, failure(receiver));
        }

        /**
         * Shared by both fetches.
         */
        private void cancel() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }

        /**
         * Builds the error handler for each fetch, which logs the error and then forwards it
         * unchanged to the receiver.
         */
        private static Action1<Throwable> failure(final Receiver receiver) {
            return new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Timber.e(throwable, "%s: radar request failed", TAG);
                    receiver.radarSequenceFailed(throwable);
                }
            };
        }

        /**
         * The animated radar map of the region, on the host (and with the api key) of the radar
         * layer's tiles: {@code /v2/maps/dynamic?product=radar&format=gif&animate=true
         * &bbox=minLon,minLat,maxLon,maxLat&w=…&h=…&apiKey=…}.
         */
        static HttpUrl animatedImageUrl(HttpUrl tileUrl, double minLatitude, double maxLatitude,
                                        double minLongitude, double maxLongitude, int width, int height) {
            // Example: latitudes 40 to 41, longitudes -75 to -74 and a size of 300x200 give
            // bbox=-75.0000,40.0000,-74.0000,41.0000 with w=300 and h=200. Longitude comes first,
            // and the US locale keeps the decimal point a dot in any device locale.
            final HttpUrl.Builder builder = new HttpUrl.Builder()
                    .scheme(tileUrl.scheme())
                    .host(tileUrl.host())
                    .port(tileUrl.port())
                    .addPathSegments("v2/maps/dynamic")
                    .addQueryParameter("product", RadarLayer.RADAR.getId())
                    .addQueryParameter("format", "gif")
                    .addQueryParameter("animate", "true")
                    .addQueryParameter("bbox", String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f",
                            minLongitude, minLatitude, maxLongitude, maxLatitude))
                    .addQueryParameter("w", Integer.toString(width))
                    .addQueryParameter("h", Integer.toString(height));
            // queryParameter returns null when the tile URL has no apiKey, and then the request is
            // sent without one.
            final String apiKey = tileUrl.queryParameter("apiKey");
            if (apiKey != null) {
                builder.addQueryParameter("apiKey", apiKey);
            }
            return builder.build();
        }
    }
}
