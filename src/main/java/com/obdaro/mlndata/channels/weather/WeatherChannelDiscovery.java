/*
 * Finds weather channels in four ways: by id, by name search, by rounded coordinates, and from a
 * defaults JSON. Each network path fetches a URL through OkNetwork, parses the body with the
 * shared Gson via RxDataUtils and turns each record into a channel with one shared converter. Two
 * base URLs are built once from the configured hosts and extended per call. Id lookup reports
 * failure as an error, while name and geo lookups turn any failure into an empty stream.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.data.ChannelConfigData;
import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.channels.lookups.DefaultChannelsExtractor;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import okhttp3.HttpUrl;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.functions.Func1;

public class WeatherChannelDiscovery implements ChannelIdLookup<WeatherContentChannel>, ChannelNameLookup<WeatherContentChannel>, ChannelGeoLookup<WeatherContentChannel>, DefaultChannelsExtractor<WeatherContentChannel> {
    public static final String TAG = WeatherChannelDiscovery.class.getSimpleName();

    private final OkNetwork network;
    private final WeatherChannelConverter channelConverter;
    private final HttpUrl discoveryUrl;
    private final HttpUrl lookupUrl;

    /**
     * Serves both as a path segment in the two base URLs and as the key of the weather entry in
     * the defaults JSON.
     */
    private static final String WX_CONFIG_ATTR = "wx";

    /**
     * Flattens a parsed array into one emission per element; an empty array yields an empty
     * stream.
     */
    private static final Func1<WeatherContentChannelData[],Observable<WeatherContentChannelData>> EXTRACT = new Func1<WeatherContentChannelData[], Observable<WeatherContentChannelData>>() {
        @Override
        public Observable<WeatherContentChannelData> call(WeatherContentChannelData[] data) {
            return Observable.from(data);
        }
    };


    @Override
    public Observable<WeatherContentChannel> extractChannelsFromDefaultsJson(@NotNull final String defaultChannelsJson) {
        // Parses the top level loosely, so only the wx entry is decoded and other keys are
        // ignored. Parsing runs when this method is called, not on subscribe, so malformed JSON
        // throws here.
        final Type MAP_TYPE = new TypeToken<Map<String, JsonElement>>(){}.getType();
        final Map<String, JsonElement> mappedData = RxDataUtils.gson().fromJson(defaultChannelsJson, MAP_TYPE);

        final WeatherContentChannelData defaultChannelData = RxDataUtils.gson().fromJson(
                mappedData.get(WX_CONFIG_ATTR),
                WeatherContentChannelData.class);
        return Observable.just(defaultChannelData).map(channelConverter);
    }

    public WeatherChannelDiscovery(OkNetwork network, ChannelConfigData configData) {
        this(network, configData.getDiscoverHost(), configData.getIdLookupHost());
    }

    public WeatherChannelDiscovery(OkNetwork network, String discoverHost, String idLookupHost) {
        this.network = network;
        channelConverter = new WeatherChannelConverter();
        // The discovery base path is /discover/wx/v1 and the id lookup base path is
        // /idlookup/wx/v1, both over https on their own configured hosts.
        discoveryUrl = new HttpUrl.Builder().scheme("https").host(discoverHost).addPathSegment("discover").addPathSegment(WX_CONFIG_ATTR).addPathSegment("v1").build();
        lookupUrl = new HttpUrl.Builder().scheme("https").host(idLookupHost).addPathSegment("idlookup").addPathSegment(WX_CONFIG_ATTR).addPathSegment("v1").build();
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelById(String id) {
        // Id 123 becomes the final segment 123.json under the id lookup base; this local variable
        // shadows the field.
        HttpUrl lookupUrl = this.lookupUrl.newBuilder().addPathSegment(id + ".json").build();
        final String errorMessage = "Failed to find channel for id " + id;
        // Errors become ChannelNotFoundError with the cause attached, and a reply that emits
        // nothing also becomes ChannelNotFoundError, so a subscriber gets either a channel or that
        // error.
        return network.getUrl(lookupUrl.toString())
                .compose(RxDataUtils.<WeatherContentChannelData>responseAsType(WeatherContentChannelData.class))
                .map(channelConverter)
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends WeatherContentChannel>>() {
                    @Override
                    public Observable<? extends WeatherContentChannel> call(Throwable throwable) {
                        return Observable.error(new ChannelNotFoundError(errorMessage, throwable));
                    }
                })
                .switchIfEmpty(Observable.<WeatherContentChannel>error(new ChannelNotFoundError(errorMessage)))
                ;
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelByName(@NotNull String name) {
        // Throws at call time rather than through the stream, so names shorter than three
        // characters never reach the network.
        if (name == null || name.length() < 3) {
            throw new IllegalArgumentException("Name must be at least three characters");
        }
        String searchName = name.toLowerCase();
        HttpUrl lookupUrl = discoveryUrl.newBuilder().addPathSegment("ta").addQueryParameter("q", searchName).build();
        // Any failure, including a response that cannot be parsed, ends the stream with no items,
        // so callers cannot tell a failure from no matches.
        return network.getUrl(lookupUrl.toString())
                .compose(RxDataUtils.<WeatherContentChannelData[]>responseAsType(WeatherContentChannelData[].class))
                .flatMap(EXTRACT)
                .map(channelConverter)
                .onErrorResumeNext(Observable.<WeatherContentChannel>empty())
                ;
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelByGeo(double latitude, double longitude) {
        // Rounds half up to two decimals, so 51.50736 becomes 51.51; the exact binary value of the
        // double is used, so 2.675 becomes 2.67.
        BigDecimal lat = new BigDecimal(latitude).setScale(2, RoundingMode.HALF_UP);
        BigDecimal lng = new BigDecimal(longitude).setScale(2, RoundingMode.HALF_UP);
        HttpUrl lookupUrl = discoveryUrl.newBuilder().addPathSegment("latlng").addQueryParameter("lat", lat.toString()).addQueryParameter("lng", lng.toString()).build();
        return network.getUrl(lookupUrl.toString())
                .compose(RxDataUtils.<WeatherContentChannelData[]>responseAsType(WeatherContentChannelData[].class))
                .flatMap(EXTRACT)
                .map(channelConverter)
                .onErrorResumeNext(Observable.<WeatherContentChannel>empty())
                ;
    }

    /**
     * Wraps each parsed record in BaseWeatherContentChannel; one instance is shared by every
     * lookup of its discovery object.
     */
    public static class WeatherChannelConverter implements Func1<WeatherContentChannelData, WeatherContentChannel> {
        @Override
        public WeatherContentChannel call(WeatherContentChannelData data) {
            return new BaseWeatherContentChannel(data);
        }
    }
}
