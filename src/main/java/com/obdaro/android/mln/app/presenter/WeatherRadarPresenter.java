/*
 * Controls a weather radar map: it centres the map on the channel's location, asks the interactor
 * for overlay data for the chosen layer and hands the results to the view. Fetches started in
 * setActiveLayer come back through the receiver methods overlaySequenceAvailable,
 * overlayImageAvailable and radarSequenceFailed. The map must report its bounds through
 * mapPositionChanged before the animated radar layer is chosen, because that fetch reads them. The
 * view is held weakly and each callback checks it before use.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.interactor.WeatherRadarInteractor;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayBounds;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.radar.service.RadarLayer;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

public class WeatherRadarPresenter implements WeatherRadarInteractor.Receiver {

    /**
     * Layers the user can pick; ANIMATED_RADAR has no entry in the map below and is handled on its
     * own in setActiveLayer.
     */
    public static enum Layer {
        RADAR,
        CLOUDS,
        FEELS_LIKE,
        PRECIP,
        SATELLITE,
        SNOW,
        TEMPERATURE,
        WIND,
        UV,
        ANIMATED_RADAR,
        DEWPOINT;
    }


    /**
     * Pairs ten of the eleven Layer values with a service layer; the inverse turns a service layer
     * back into the Layer the view knows, e.g. RadarLayer.PRECIP_24HR back to Layer.PRECIP.
     */
    private static final BiMap<Layer, RadarLayer> LAYER_TO_RADARLAYER_MAP =
            ImmutableBiMap.<Layer, RadarLayer>builder()
                    .put(Layer.RADAR, RadarLayer.RADAR)
                    .put(Layer.CLOUDS, RadarLayer.CLOUDS)
                    .put(Layer.FEELS_LIKE, RadarLayer.FEELS_LIKE)
                    .put(Layer.PRECIP, RadarLayer.PRECIP_24HR)
                    .put(Layer.SATELLITE, RadarLayer.SAT)
                    .put(Layer.SNOW, RadarLayer.SNOW_24HR)
                    .put(Layer.TEMPERATURE, RadarLayer.TEMP)
                    .put(Layer.WIND, RadarLayer.WINDSPEED)
                    .put(Layer.UV, RadarLayer.UV)
                    .put(Layer.DEWPOINT, RadarLayer.DEWPOINT)
                    .build();
    private final WeatherRadarInteractor radarInteractor;

    private WeakReference<View> view = new WeakReference<>(null);

    private WeatherContentChannel channel;
    /**
     * Last viewport reported by mapPositionChanged; null until the first report.
     */
    private WeatherOverlayBounds currentBounds;
    /**
     * Null until a layer is first set, so changeLayerRequested then passes a null current layer.
     * The animated radar layer is stored as RADAR.
     */
    private RadarLayer activeLayer;


    public WeatherRadarPresenter(WeatherContentChannel channel, WeatherRadarInteractor interactor) {
        this.radarInteractor = interactor;
        this.channel = channel;
    }

    public void attachView(View view) {
        Preconditions.checkNotNull(view, "Attempted to create presenter for null activity");
        this.view = new WeakReference<>(view);
    }

    public void detachView() {
        this.view = new WeakReference<>(null);
    }

    public void changeChannel(WeatherContentChannel selectedChannel) {
        channel = Preconditions.checkNotNull(selectedChannel);
        updateViewWithLocation();
    }

    /**
     * Every newly ready map is centred on the channel and then started on the static radar layer.
     */
    public void mapFinishedInitialization() {
        updateViewWithLocation();
        setActiveLayer(Layer.RADAR);
    }

    public void changeLayerRequested() {
        Layer currentLayer = LAYER_TO_RADARLAYER_MAP.inverse().get(activeLayer);
        View weatherView = view.get();
        if(weatherView != null) {
            weatherView.showLayersForSelection(ImmutableList.copyOf(Layer.values()), currentLayer);
        }
    }

    public void setActiveLayer(Layer layer) {
        // Storing RADAR lets overlayImageAvailable accept the image that comes back; if a
        // non-radar layer is picked before it arrives, that image is dropped. The fetch covers the
        // current latitude and longitude range at the viewport's pixel size.
        if (layer.equals(Layer.ANIMATED_RADAR)) {
            activeLayer = RadarLayer.RADAR;
            radarInteractor.fetchAnimatedRadarOverlayImage(currentBounds.getMinLatitude(),
                    currentBounds.getMaxLatitude(),
                    currentBounds.getMinLongitude(),
                    currentBounds.getMaxLongitude(),
                    currentBounds.getViewportWidth(),
                    currentBounds.getViewportHeight(), this);
            View weatherView = view.get();
            if(weatherView != null) {
                weatherView.showUnknownProgress();
                weatherView.showPauseAnimatedRadarButton();
            }
        } else {
            RadarLayer radarLayer = LAYER_TO_RADARLAYER_MAP.get(layer);
            if (radarLayer != null) {
                View weatherView = view.get();
                // With no view attached no fetch starts and activeLayer keeps its old value.
                if (weatherView != null) {
                    weatherView.showUnknownProgress();
                    activeLayer = radarLayer;
                    radarInteractor.fetchOverlaySequence(activeLayer, this);
                    // Only the radar layer offers the start-animation button; every other layer
                    // hides the action button.
                    if (radarLayer.equals(RadarLayer.RADAR)) {
                        weatherView.showStartAnimatedRadarButton();
                    } else {
                        weatherView.hideActionButton();
                    }
                }

            }
        }
    }

    /**
     * Only stores the bounds; nothing is refetched until a layer is set again.
     */
    public void mapPositionChanged(WeatherOverlayBounds currentDisplayBounds) {
        currentBounds = currentDisplayBounds;
    }

    @Override
    public void overlaySequenceAvailable(RadarLayer layer, WeatherTileOverlay overlay) {
        View weatherView = view.get();
        if(weatherView != null){
            // Converts the service layer back to the view's Layer, used for both the overlay and
            // its legend.
            Layer presenterLayer = LAYER_TO_RADARLAYER_MAP.inverse().get(layer);
            weatherView.hideProgress();
            weatherView.setOverlay(presenterLayer, overlay);
            weatherView.showLegend(presenterLayer);
        }

    }

    @Override
    public void overlayImageAvailable(WeatherImageOverlay overlay) {
        View weatherView = view.get();
        // Ignores the image when the user has switched to a non-radar layer since the fetch began.
        if(weatherView != null && RadarLayer.RADAR.equals(activeLayer)){
            weatherView.hideProgress();
            weatherView.setOverlay(Layer.ANIMATED_RADAR, overlay);
            weatherView.showLegend(Layer.RADAR);
        }

    }

    @Override
    public void radarSequenceFailed(Throwable error) {
        View weatherView = view.get();
        if(weatherView != null){
            // The error text is fixed and does not include the throwable's details.
            weatherView.showError("Could not retrieve radar data");
        }
    }

    private void updateViewWithLocation() {
        View weatherView = view.get();
        if (weatherView != null) {
            // The boxed coordinates are passed on as the channel returns them, without a null
            // check.
            Double latitude = channel.getLatitude();
            Double longitude = channel.getLongitude();
            weatherView.setLocation(latitude, longitude);
        }
    }

    public interface View {
        void setLocation(Double latitude, Double longitude);

        void setOverlay(Layer layer, WeatherTileOverlay operationalOverlay);

        void setOverlay(WeatherRadarPresenter.Layer layer, WeatherImageOverlay operationalOverlay);

        void showLegend(Layer layer);

        void showLayersForSelection(List<Layer> layers, Layer currentLayer);

        void showUnknownProgress();
        void hideProgress();
        void showError(String message);
        void hideError();
        void hideActionButton();
        void showPauseAnimatedRadarButton();
        void showStartAnimatedRadarButton();
    }

}
