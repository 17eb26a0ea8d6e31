package com.obdaro.mlndata.radar.data;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * The TileServer series document: the available frames of each layer, by layer id.
 * {@code {"seriesInfo":{"radar":{"series":[{"ts":1480345200},…]},…}}}
 */
public class RadarServiceData {
    @Expose
    private Map<String, RadarLayerData> seriesInfo;

    /**
     * @return the frames of the layer, null if the document has none for it
     */
    public RadarLayerData getRadarSeries(String layerId) {
        return seriesInfo == null ? null : seriesInfo.get(layerId);
    }
}
