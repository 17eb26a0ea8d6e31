/*
 * Fetches the tile server's radar series listing through the shared network client, picks the
 * series for one requested layer and turns it into a layer sequence built on the tile server base
 * URL. The constructor derives both URLs once, so every request reuses them, and both request
 * failures and a missing series reach the subscriber as a RadarRequestException.
 */
package com.obdaro.mlndata.radar.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.radar.data.RadarLayerData;
import com.obdaro.mlndata.radar.data.RadarServiceData;
import com.obdaro.mlndata.radar.layer.RadarLayerSequence;
import com.obdaro.mlndata.utils.RxDataUtils;

import okhttp3.HttpUrl;

import rx.Observable;
import rx.functions.Func1;

public class WeatherDotComRadarService implements RadarService {
    private static final String API_KEY_PARAM = "apiKey";
    private static final String DEFAULT_BASE_URL = " https://api.weather.com";
    private HttpUrl baseUrl;
    private HttpUrl seriesUrl;
    private OkNetwork network;
    private String apiKey;

    public WeatherDotComRadarService(OkNetwork network, String apiKey) {
        this(network, HttpUrl.parse(DEFAULT_BASE_URL), apiKey);
    }


    /**
     * Lets another host be supplied; the base becomes host/v2/TileServer?apiKey=K, with the key
     * added without further encoding.
     */
    WeatherDotComRadarService(OkNetwork network, HttpUrl providedBaseUrl, String apiKey) {
        baseUrl = providedBaseUrl.newBuilder()
                .addPathSegment("v2")
                .addPathSegment("TileServer")
                .addEncodedQueryParameter(API_KEY_PARAM, apiKey)
                .build();

        // Derived from baseUrl, so it keeps the key: host/v2/TileServer/series?apiKey=K.
        seriesUrl = baseUrl.newBuilder()
                .addPathSegment("series")
                .build();

        this.network = network;
        this.apiKey = apiKey;
    }

    @Override
    public Observable<RadarLayerSequence> getRadarSequence(final RadarLayer layer) {
        return network.getUrl(seriesUrl.toString())
                .compose(RxDataUtils.responseAsType(RadarServiceData.class))
                .map(new Func1<RadarServiceData, RadarLayerSequence>() {
                    @Override
                    public RadarLayerSequence call(RadarServiceData data) {
                        // Null marks a layer absent from the response; the filter below drops it
                        // rather than emitting null downstream.
                        RadarLayerSequence result = null;
                        final RadarLayerData series = data.getRadarSeries(layer.getId());
                        if (series != null) {
                            // baseUrl rather than seriesUrl is passed, so the sequence's tile URLs
                            // start from the TileServer root.
                            result = RadarLayerSequence.create(baseUrl, layer, series);
                        }

                        return result;
                    }
                }).filter(new Func1<RadarLayerSequence, Boolean>() {
                    @Override
                    public Boolean call(RadarLayerSequence sequence) {
                        return sequence != null;
                    }
                }).onErrorResumeNext(new Func1<Throwable, Observable<? extends RadarLayerSequence>>() {
                    @Override
                    public Observable<? extends RadarLayerSequence> call(final Throwable throwable) {
                        return Observable.error(new RadarRequestException("Could not retrieve radar series lists", throwable));
                    }
                })
                .switchIfEmpty(Observable.error(new RadarRequestException("Could not retrieve radar series lists")));
    }
}
