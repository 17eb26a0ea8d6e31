package com.obdaro.mlndata.radar.service;

import com.obdaro.mlndata.radar.layer.RadarLayerSequence;

import rx.Observable;

public interface RadarService {

    /**
     * Emits the current frames of a layer, or fails with a {@link RadarRequestException}.
     */
    Observable<RadarLayerSequence> getRadarSequence(RadarLayer layer);
}
