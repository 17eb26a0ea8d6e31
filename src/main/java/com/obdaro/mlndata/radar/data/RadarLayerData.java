package com.obdaro.mlndata.radar.data;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

/**
 * The frames of one layer: {@code {"series":[{"ts":1480345200},…]}} (ts in epoch seconds).
 */
public class RadarLayerData {
    @Expose
    private List<Frame> series = Collections.emptyList();

    public List<Frame> getSeries() {
        return series == null ? Collections.<Frame>emptyList() : series;
    }

    public static class Frame {
        @Expose
        private Long ts;

        public Long getTs() {
            return ts;
        }
    }
}
