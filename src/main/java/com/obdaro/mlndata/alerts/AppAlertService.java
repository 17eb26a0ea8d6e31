/*
 * Fetches the live tile alert from one configured URL. The response is decoded as
 * LiveTileAlertData and converted with LiveTileAlert.fromData.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.alerts.data.LiveTileAlertData;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;

import rx.Observable;
import rx.functions.Func1;

public class AppAlertService {

    public static Func1<LiveTileAlertData, LiveTileAlert> LIVE_TILE_ALERT_CONVERTER = new Func1<LiveTileAlertData, LiveTileAlert>() {
        @Override
        public LiveTileAlert call(LiveTileAlertData liveTileAlertData) {
            return LiveTileAlert.fromData(liveTileAlertData);
        }
    };
    private final OkNetwork network;
    private final String url;

    public AppAlertService(OkNetwork network, String url) {
        this.network = network;
        this.url = url;
    }


    /**
     * Any error in the chain, whether from the request, decoding or conversion, ends the stream
     * empty instead of signalling an error, so subscribers see no alert in either case.
     */
    public Observable<LiveTileAlert> getLiveTileAlert() {
        return network.getUrl(url)
                      .compose(RxDataUtils.responseAsType(LiveTileAlertData.class))
                      .map(LIVE_TILE_ALERT_CONVERTER)
                      .onErrorResumeNext(Observable.<LiveTileAlert>empty());
    }
}
