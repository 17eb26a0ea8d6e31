/*
 * Shows a Google map with one weather layer on top, either an animated GIF laid over the map view
 * or a map tile overlay, and acts as the view that a WeatherRadarPresenter drives.
 * onActivityCreated resolves the weather channel, builds the presenter and attaches this view.
 * onStart asks for the map, and onMapReady configures it once and tells the presenter. Each camera
 * or layout change turns the visible region into bounds plus a viewport size in dp for the
 * presenter, which answers through setOverlay, showLegend and the button and progress methods. A
 * drag temporarily swaps the animated radar for static radar, and lifting the finger requests the
 * animated radar again.
 */
package com.obdaro.android.mln.app.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.interactor.WeatherRadarInteractor;
import com.obdaro.android.mln.app.presenter.WeatherRadarPresenter;
import com.obdaro.android.mln.app.ui.radar.layers.TouchableFrameLayout;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayBounds;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayTileProvider;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import timber.log.Timber;

public class WeatherRadarFragment extends Fragment
        implements WeatherRadarPresenter.View, OnMapReadyCallback, GoogleMap.OnCameraChangeListener,
        TouchableFrameLayout.TouchObserver {
    /**
     * Bundle key for the channel id; newInstance leaves it out when no id is given, and
     * getChannelForRadar then falls back to resolving a channel from the module.
     */
    private static final String ARG_CHANNEL_ID = "WeatherForecastFragment.ARG_CHANNEL_ID";

    private WeatherRadarPresenter presenter;

    private GoogleMap map;
    /**
     * Set after the first onMapReady so that map setup runs once, since getMapAsync is called on
     * every onStart; it also gates the layout-change path into onCameraChange.
     */
    private boolean mapInitialized = false;
    private TileOverlay activeTileOverlay;
    private GifDrawable activeImageOverlay;
    /**
     * Layer most recently applied by a setOverlay call; the GIF variant only updates it once
     * decoding succeeded.
     */
    private WeatherRadarPresenter.Layer activeLayer;
    /**
     * Non-null only while a drag has swapped ANIMATED_RADAR for RADAR; it also stops repeated
     * ACTION_MOVE events from re-sending the swap.
     */
    WeatherRadarPresenter.Layer preScrollLayer = null;
    /**
     * GIF loop length in wall-clock milliseconds at the slowed playback speed, e.g. a 3000 ms GIF
     * gives round(3000 / 0.33) = 9091 ms.
     */
    private int activeImageOverlayDuration;
    private ObjectAnimator activeImageProgressAnimator;

    /**
     * Bounds last sent to the presenter, rebuilt on every camera change.
     */
    private WeatherOverlayBounds currentDisplayBounds;

    private GifImageView mapImageOverlay;
    private MapView mapView;

    private TouchableFrameLayout touchableFrameLayout;
    private ProgressBar progressBar;
    private FloatingActionButton actionButton;
    private ImageView legend;

    /**
     * Display names for the layer dialog; the inverse view maps a layer to its name, and layers
     * without an entry (such as ANIMATED_RADAR) are left out of the dialog.
     */
    private static final BiMap<String, WeatherRadarPresenter.Layer> LAYER_NAME_MAP =
        ImmutableBiMap.<String, WeatherRadarPresenter.Layer>builder()
                      .put("Radar", WeatherRadarPresenter.Layer.RADAR)
                      .put("Clouds", WeatherRadarPresenter.Layer.CLOUDS)
                      .put("Feels Like", WeatherRadarPresenter.Layer.FEELS_LIKE)
                      .put("Precipitation", WeatherRadarPresenter.Layer.PRECIP)
                      .put("Satellite", WeatherRadarPresenter.Layer.SATELLITE)
                      .put("Snow", WeatherRadarPresenter.Layer.SNOW)
                      .put("Temperature", WeatherRadarPresenter.Layer.TEMPERATURE)
                      .put("Wind Speed", WeatherRadarPresenter.Layer.WIND)
                      .put("UV", WeatherRadarPresenter.Layer.UV)
                      .put("Dew Point", WeatherRadarPresenter.Layer.DEWPOINT)
                      .build();

    /**
     * Legend image per layer; a layer with no entry, such as CLOUDS or SATELLITE, makes showLegend
     * hide the legend view.
     */
    private static final BiMap<WeatherRadarPresenter.Layer, Integer> LAYER_TO_LEGEND_MAP = ImmutableBiMap
            .<WeatherRadarPresenter.Layer, Integer>builder()
            .put(WeatherRadarPresenter.Layer.RADAR, R.drawable.legend_radar)
            .put(WeatherRadarPresenter.Layer.FEELS_LIKE, R.drawable.legend_feelslike)
            .put(WeatherRadarPresenter.Layer.PRECIP, R.drawable.legend_precipitation)
            .put(WeatherRadarPresenter.Layer.SNOW, R.drawable.legend_snowfall)
            .put(WeatherRadarPresenter.Layer.TEMPERATURE, R.drawable.legend_temp)
            .put(WeatherRadarPresenter.Layer.WIND, R.drawable.legend_windspeed)
            .put(WeatherRadarPresenter.Layer.UV, R.drawable.legend_uv)
            .put(WeatherRadarPresenter.Layer.DEWPOINT, R.drawable.legend_dewpoint)
            .build();

    /**
     * Use the {@link WeatherRadarFragment#newInstance} factory method to
     * create an instance of this fragment.
     */
    public WeatherRadarFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param channelId the weather channel to show, or absent for the default one.
     * @return A new instance of fragment WeatherRadarFragment.
     */
    public static WeatherRadarFragment newInstance(Optional<String> channelId) {
        // An arguments Bundle is always set, even with no channel id, so getArguments() in
        // getChannelForRadar is not null.
        WeatherRadarFragment fragment = new WeatherRadarFragment();
        Bundle args = new Bundle();
        if(channelId.isPresent()) {
            args.putString(ARG_CHANNEL_ID, channelId.get());
        }
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Services come from static accessors on the application class rather than from the
        // hosting activity.
        WeatherModule module = MobileLocalNews.getWeatherModule();
        OkNetwork network = MobileLocalNews.getNetworkService();
        WeatherRadarInteractor radarInteractor = new WeatherRadarInteractor.Impl(module.getRadarService(), network);

        WeatherContentChannel channel = getChannelForRadar(module);
        // The presenter only exists from this point on; onActivityCreated runs after onCreateView,
        // which is why the click listeners check it for null.
        presenter = new WeatherRadarPresenter(channel, radarInteractor);
        presenter.attachView(this);
    }

    @NonNull
    private WeatherContentChannel getChannelForRadar(WeatherModule module)
    {
        String channelId = getArguments().getString(ARG_CHANNEL_ID);
        WeatherContentChannel channel;
        // Falls back to the module's resolved channel when no id was passed or the manager no
        // longer holds that channel in its cache.
        if (Strings.isNullOrEmpty(channelId) || !module.getManager().isChannelCached(channelId)) {
            channel = WeatherUtils.resolveWeatherContentChannel(module.getState(), module.getManager());
        } else {
            ChannelManager<WeatherContentChannel> manager = module.getManager();
            Preconditions.checkNotNull(channelId, "Cannot start radar for null channel");
            Preconditions.checkState(manager.isChannelCached(channelId),
                                     "Cannot create radar for non cached channel, use active constructor"
            );
            channel = manager.getChannel(channelId);
        }
        return channel;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaches here, so presenter callbacks stop once the fragment leaves its activity.
        presenter.detachView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map view writes its state into a separate copy, which is stored under one key and
        // read back in onCreateView before mapView.onCreate.
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        // Inflated without a parent; the fragment framework attaches the returned view to the
        // container.
        RelativeLayout mainLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_weather_radar, null);
        touchableFrameLayout = (TouchableFrameLayout)mainLayout.findViewById(R.id.touchableFrame);
        mapImageOverlay = (GifImageView)mainLayout.findViewById(R.id.map_overlay);
        mapView = (MapView) mainLayout.findViewById(R.id.mapview);
        progressBar = (ProgressBar)mainLayout.findViewById(R.id.progress_bar);
        legend = (ImageView) mainLayout.findViewById(R.id.legend);
        actionButton = (FloatingActionButton) mainLayout.findViewById(R.id.action_button);
        actionButton.setColorFilter(AppColorUtils.createTintFilter());

        FloatingActionButton changeWeatherLayerButton = (FloatingActionButton) mainLayout.findViewById(R.id.layer_selection_button);
        changeWeatherLayerButton.setColorFilter(AppColorUtils.createTintFilter());

        changeWeatherLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards clicks that arrive before onActivityCreated has built the presenter.
                if(presenter != null) {
                    presenter.changeLayerRequested();
                }
            }
        });

        FloatingActionButton locationSelectionButton = (FloatingActionButton) mainLayout.findViewById(R.id.location_selection_button);
        locationSelectionButton.setColorFilter(AppColorUtils.createTintFilter());

        locationSelectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if(context != null) {
                    // The selected channel reaches the presenter when onResume resolves the
                    // channel again after this activity returns.
                    Intent intent = ChannelSelectionActivity.newIntent(context);
                    startActivity(intent);
                }
            }
        });

        touchableFrameLayout.setObserver(this);
        // A size change alters the viewport even when the camera did not move, so the bounds are
        // recomputed; this is skipped until the map has been set up.
        touchableFrameLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(
                    View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom
            ) {
                Timber.d("onLayoutChange");
                if(mapInitialized && map != null) {
                    Timber.d("onLayoutChange converted to onCameraChange");
                    onCameraChange(map.getCameraPosition());
                }
            }
        });
        Bundle mapViewSavedInstanceState = null;
        if(savedInstanceState != null) {
            mapViewSavedInstanceState = savedInstanceState.getBundle("mapViewSaveState");
        }
        // The map view must get onCreate before the onResume, onPause and other calls that the
        // lifecycle methods below forward to it.
        mapView.onCreate(mapViewSavedInstanceState);
        return mainLayout;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(mapView != null) {
            // Requested on every start; onMapReady keeps its one-time setup behind mapInitialized.
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(mapView != null) {
            mapView.onResume();
            if (presenter != null) {
                WeatherModule module = MobileLocalNews.getWeatherModule();
                // The channel is resolved again from the arguments and module state on each resume
                // and handed to the presenter.
                WeatherContentChannel channelForRadar = getChannelForRadar(module);
                presenter.changeChannel(channelForRadar);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mapView != null){
            mapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the progress animation and recycles the GIF so its decoded frames are released
        // before the map view is destroyed.
        if (activeImageProgressAnimator != null) {
            activeImageProgressAnimator.cancel();
        }
        if (activeImageOverlay != null) {
            activeImageOverlay.recycle();
            activeImageOverlay = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if(mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(GoogleMap preparedMap) {
        // The map reference is refreshed on every callback, but listeners and UI settings are
        // applied only the first time.
        map = preparedMap;

        if(!mapInitialized) {
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            // Events
            map.setOnCameraChangeListener(this);

            // Shows the device location dot while hiding the built-in button that recenters on it.
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);

            if(presenter != null) {
                // The presenter is told before the flag is set, so layout changes during this call
                // are not yet turned into camera changes.
                presenter.mapFinishedInitialization();
            }
            mapInitialized = true;
        }
    }

    @Override
    public void observedTouchEvent(@Nullable MotionEvent event) {
        if(event != null) {
            // Example: with ANIMATED_RADAR active, the first MOVE stores ANIMATED_RADAR in
            // preScrollLayer and requests RADAR. Once setOverlay has made RADAR active, UP clears
            // the flag, sends the final bounds and requests ANIMATED_RADAR again. A tap without a
            // move changes nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    //only need to do something if we have actually done weirdness on MOVE
                    //have to do this as a quick switch feature as we have to wait for ACTION_MOVE
                    //to make sure the user is actually scrolling as opposed to just touching ACTION_DOWN/UP
                    if(preScrollLayer != null && WeatherRadarPresenter.Layer.RADAR.equals(activeLayer))
                    {
                        Timber.d("Quick switch from radar back to animated radar");
                        preScrollLayer = null;
                        //if the camera has changed then we are recovering from a quick switch to Weather radar
                        //on accout of the user scrolling.
                        onCameraChange(map.getCameraPosition());
                        // The bounds are sent first, so the presenter has the position the drag
                        // ended at when it builds the animated layer.
                        presenter.setActiveLayer(WeatherRadarPresenter.Layer.ANIMATED_RADAR);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    //quick switch to weather radar on scroll
                    if(preScrollLayer == null && WeatherRadarPresenter.Layer.ANIMATED_RADAR.equals(activeLayer))
                    {
                        Timber.d("Quick switch from animated to regular radar");
                        preScrollLayer = WeatherRadarPresenter.Layer.ANIMATED_RADAR;
                        presenter.setActiveLayer(WeatherRadarPresenter.Layer.RADAR);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Activity activity = getActivity();
        // Camera callbacks can arrive after detach, when getResources() would fail, so they are
        // dropped.
        if(activity == null){
            Timber.d("ignoring onCameraChange that occurred while we were detached");
        } else {

            Projection projection = map.getProjection();
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
            // Screen coordinates start at the top-left corner, so the northeast x gives the width
            // and the southwest y gives the height. For example, 1080x1920 px at density 3 gives a
            // viewport of 360x640 dp.
            Point upperRight = projection.toScreenLocation(bounds.northeast);
            Point lowerLeft = projection.toScreenLocation(bounds.southwest);

            float density = getResources().getDisplayMetrics().density;
            int height = Math.round(Math.abs(lowerLeft.y) / density);
            int width = Math.round(Math.abs(upperRight.x) / density);

            Timber.d("onCameraChange %s", cameraPosition.target);
            currentDisplayBounds = WeatherOverlayBounds.builder().
                    minLatitude(bounds.southwest.latitude).
                    minLongitude(bounds.southwest.longitude).
                    maxLatitude(bounds.northeast.latitude).
                    maxLongitude(bounds.northeast.longitude).
                    viewportHeight(height).viewportWidth(width).build();
            presenter.mapPositionChanged(currentDisplayBounds);
        }
    }

    @Override
    public void setLocation(Double latitude, Double longitude) {
        if (map != null) {
            // Zoom level 7 is fixed for every location update.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 7f);
            map.moveCamera(cameraUpdate);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void showLayersForSelection(List<WeatherRadarPresenter.Layer> layers, @Nullable WeatherRadarPresenter.Layer activeLayer) {
        // Layers without a display name are skipped, so dialog positions index layerNames, not the
        // layers argument.
        final ImmutableList.Builder<String> layerNameBuilder = ImmutableList.builder();
        for (WeatherRadarPresenter.Layer layer : layers) {
            String layerName = LAYER_NAME_MAP.inverse().get(layer);
            if (!Strings.isNullOrEmpty(layerName)) {
                layerNameBuilder.add(layerName);
            }
        }
        final List<String> layerNames = layerNameBuilder.build();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Initial selection
        int selected = -1;
        if (activeLayer != null) {
        	String currentLayerName = LAYER_NAME_MAP.inverse().get(activeLayer);
        	// indexOf gives -1 when the active layer has no listed name, and the dialog then opens
        	// with no item checked.
        	selected = layerNames.indexOf(currentLayerName);
        }

        CharSequence[] layersAsCharSeqs = layerNames.toArray(new CharSequence[layerNames.size()]);

        builder.setTitle("Map Layers");
        builder.setSingleChoiceItems(layersAsCharSeqs, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // Choosing an item applies the layer at once and closes the dialog; OK and Cancel
                // only close it.
                presenter.setActiveLayer(LAYER_NAME_MAP.get(layerNames.get(item)));
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog layerSelectionDialog = builder.create();
        layerSelectionDialog.show();
    }

    @SuppressLint("NewApi")
    @Override
    public void setOverlay(WeatherRadarPresenter.Layer layer, @NonNull WeatherImageOverlay overlay) {
        // The tile overlay is hidden rather than removed, so setOverlay for tiles can show it
        // again when returning to RADAR.
        if(activeTileOverlay != null)
        {
            activeTileOverlay.setVisible(false);
        }
        try{

            if (activeImageProgressAnimator != null) {
                activeImageProgressAnimator.cancel();
            }
            if (activeImageOverlay != null) {
                // The view drops the drawable before it is recycled, so it never draws a recycled
                // GIF.
                mapImageOverlay.setImageDrawable(null);
                activeImageOverlay.recycle();
                activeImageOverlay = null;
            }
            // Decoding the image data can throw IOException; that case is only logged, the tile
            // overlay stays hidden and activeLayer keeps its old value.
            activeImageOverlay = new GifDrawable(overlay.getImageData());
            // Plays at a third of normal speed, at alpha 153 of 255, which is 60% opacity.
            activeImageOverlay.setSpeed(0.33f);
            activeImageOverlay.setAlpha(153);

            mapImageOverlay.setImageDrawable(activeImageOverlay);
            // The frame duration is divided by the speed factor to get the real loop time that the
            // progress bar is matched to.
            activeImageOverlayDuration = Math.round(activeImageOverlay.getDuration() / 0.33f);

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setMax(activeImageOverlayDuration);
            // The progress bar sweeps from 0 to the loop length over one loop and restarts, to
            // follow the GIF's playback position.
            activeImageProgressAnimator = ObjectAnimator.ofInt(progressBar,"progress",0, activeImageOverlayDuration);
            activeImageProgressAnimator.setDuration(activeImageOverlayDuration);
            activeImageProgressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            activeImageProgressAnimator.setRepeatMode(ValueAnimator.RESTART);
            activeImageProgressAnimator.setInterpolator(new DecelerateInterpolator(2f));
            activeImageProgressAnimator.start();

            activeImageOverlay.start();
            activeLayer = layer;
        }catch(IOException exception){
            Timber.e(exception, "Error playing gif");
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void setOverlay(WeatherRadarPresenter.Layer layer, @NonNull WeatherTileOverlay overlay) {
        // Switching to tiles ends the progress animation and stops, hides and fades the GIF; it is
        // recycled only by the next GIF overlay or onDestroy.
        if (activeImageOverlay != null) {
            if(activeImageProgressAnimator != null){
                activeImageProgressAnimator.end();
            }
            activeImageOverlay.stop();
            activeImageOverlay.setVisible(false, true);
            activeImageOverlay.setAlpha(0);
        }
        // Going from ANIMATED_RADAR to RADAR shows the tile overlay that the GIF path hid, instead
        // of requesting new tiles. Example: RADAR tiles, then play (tiles hidden), then pause
        // shows the same tiles again. Re-applying the active layer does the same; any other change
        // removes the old tiles and adds new ones.
        if(WeatherRadarPresenter.Layer.ANIMATED_RADAR.equals(activeLayer)
                && WeatherRadarPresenter.Layer.RADAR.equals(layer)
                && activeTileOverlay != null){
            Timber.d("Unhiding layer");
            activeTileOverlay.setVisible(true);
        } else if(layer.equals(activeLayer)
                && activeTileOverlay != null){
            Timber.d("Unhiding layer");
            activeTileOverlay.setVisible(true);
        }else{
            if (activeTileOverlay != null) {
                Timber.d("Removing layer");
                activeTileOverlay.remove();
            }
            activeTileOverlay = attachWeatherOverlay(map, overlay);
        }
        activeLayer = layer;
    }

    @Override
    public void showLegend(WeatherRadarPresenter.Layer layer) {
        // A null resource means the layer has no legend, so the view is collapsed instead of
        // keeping a stale image.
        Integer resource = LAYER_TO_LEGEND_MAP.get(layer);
        if(resource != null) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), resource, getActivity().getTheme());
            legend.setVisibility(View.VISIBLE);
            legend.setImageDrawable(drawable);
        }else{
            legend.setVisibility(View.GONE);
        }
    }

    @Override
    public void showStartAnimatedRadarButton() {
        actionButton.show();
        actionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.radar_play_button));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener removes itself on the first tap, so further taps send nothing until
                // the presenter installs the next button state.
                if(v == actionButton) {
                    actionButton.setOnClickListener(null);
                }
                presenter.setActiveLayer(WeatherRadarPresenter.Layer.ANIMATED_RADAR);
            }
        });
    }

    @Override
    public void showPauseAnimatedRadarButton() {
        actionButton.show();
        actionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.radar_ab_pause_btn));
        // Same single-tap pattern as the play button, but it requests the static RADAR layer.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == actionButton){
                    actionButton.setOnClickListener(null);
                }
                presenter.setActiveLayer(WeatherRadarPresenter.Layer.RADAR);
            }
        });
    }

    @Override
    public void hideActionButton() {
        actionButton.hide();
        // The hidden button is reset to the play icon.
        actionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.radar_play_button));

    }

    @Override
    public void showError(String message) {

    }

    @Override
    public void hideError() {
    }

    @Override
    public void showUnknownProgress() {
        // Indeterminate while loading; setOverlay for a GIF switches the same bar to determinate
        // progress.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }

    @Override
    public void hideProgress() {
        // Hides both the indeterminate bar and the GIF progress bar, since they share one view.
        progressBar.setVisibility(View.GONE);
    }

    private TileOverlay attachWeatherOverlay(GoogleMap map, WeatherTileOverlay weatherTileOverlay) {
        TileProvider weatherOverlayTileprovider = new WeatherOverlayTileProvider(getActivity(), weatherTileOverlay);

        // zIndex 1 draws the weather tiles above overlays left at the default index 0, and fadeIn
        // blends in each tile as it loads.
        TileOverlayOptions tileOpts = new TileOverlayOptions()
                .fadeIn(true)
                .tileProvider(weatherOverlayTileprovider)
                .visible(true)
                .zIndex(1f);

        return map.addTileOverlay(tileOpts);
    }
}
