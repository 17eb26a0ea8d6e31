package com.obdaro.android.mln.app.ui.radar.layers;

import com.google.common.base.Preconditions;

import okhttp3.HttpUrl;

/**
 * A radar layer drawn from map tiles: the url of one frame of the layer, to which
 * {@link WeatherOverlayTileProvider} adds each tile's {@code xyz=x:y:zoom}.
 */
public class WeatherTileOverlay {
    private final HttpUrl url;

    public WeatherTileOverlay(HttpUrl url) {
        this.url = Preconditions.checkNotNull(url);
    }

    public HttpUrl getUrl() {
        return url;
    }
}
