package com.obdaro.android.mln.app.ui.radar.layers;

import com.google.common.base.Preconditions;

/**
 * A radar overlay that comes as one animated (GIF) image of the map's visible region.
 */
public class WeatherImageOverlay {
    private final byte[] imageData;

    public WeatherImageOverlay(byte[] imageData) {
        this.imageData = Preconditions.checkNotNull(imageData);
    }

    public byte[] getImageData() {
        return imageData;
    }
}
