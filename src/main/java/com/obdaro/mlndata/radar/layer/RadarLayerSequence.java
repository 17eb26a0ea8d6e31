package com.obdaro.mlndata.radar.layer;

import com.obdaro.mlndata.radar.data.RadarLayerData;
import com.obdaro.mlndata.radar.service.RadarLayer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;

import okhttp3.HttpUrl;

/**
 * The frames of one radar layer, oldest first, each as the url of its map tiles:
 * {@code {base}/tile/{layerId}?apiKey=…&ts={ts}}; a tile is one of these plus {@code xyz=x:y:zoom}.
 */
public class RadarLayerSequence {
    private final RadarLayer layer;
    private final List<HttpUrl> tileUrls;

    private RadarLayerSequence(RadarLayer layer, List<HttpUrl> tileUrls) {
        this.layer = layer;
        this.tileUrls = tileUrls;
    }

    /**
     * @param baseUrl the TileServer url with its apiKey, e.g. https://api.weather.com/v2/TileServer?apiKey=…
     * @throws IllegalArgumentException if the layer has no frames
     */
    public static RadarLayerSequence create(HttpUrl baseUrl, RadarLayer layer, RadarLayerData data) {
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(layer);
        Preconditions.checkNotNull(data);
        final SortedSet<Long> sorted = Sets.newTreeSet(Ordering.<Long>natural());
        for (RadarLayerData.Frame frame : data.getSeries()) {
            if (frame != null && frame.getTs() != null) {
                sorted.add(frame.getTs());
            }
        }
        Preconditions.checkArgument(!sorted.isEmpty(), "No frames for radar layer %s", layer);
        final ImmutableList.Builder<HttpUrl> urls = ImmutableList.builder();
        for (Long ts : sorted) {
            urls.add(baseUrl.newBuilder()
                    .addPathSegment("tile")
                    .addPathSegment(layer.getId())
                    .addQueryParameter("ts", Long.toString(ts))
                    .build());
        }
        return new RadarLayerSequence(layer, urls.build());
    }

    /**
     * @return the tile url of the newest frame
     */
    public HttpUrl getLatestTileUrl() {
        return tileUrls.get(tileUrls.size() - 1);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("layer", layer)
                .add("frames", tileUrls.size())
                .toString();
    }
}
