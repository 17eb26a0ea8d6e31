/*
 * Gathers the weather channel discovery, a channel manager, the weather and radar services, the
 * current weather state and two flags into one holder. create asks
 * GenericChannelManager.createManager to build a manager from the discovery and the user channel
 * store. It maps each manager emitted to a new WeatherModule that carries the other arguments
 * unchanged. After that the module only hands these values back through getters.
 */
package com.obdaro.android.mln.app.injection;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.GenericChannelManager;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.radar.service.RadarService;
import com.obdaro.mlndata.weather.service.WeatherService;

import rx.Observable;
import rx.functions.Func1;

/**
 * Aggregates the various bits and pieces required to perform all weather related
 * actions/computations.
 */
public class WeatherModule {
    private WeatherChannelDiscovery discovery;
    /**
     * Typed as the ChannelManager interface, so the protected constructor can take any
     * implementation, not only the one create builds.
     */
    private ChannelManager<WeatherContentChannel> manager;
    private WeatherService service;
    private CurrentWeatherState state;
    /**
     * Set from create's weatherPushEnabled argument and reported by isWeatherAlertsEnabled.
     */
    private boolean weatherAlertsEnabled;

    /**
     * True when the current project/app build has weather, even if none has been configured as discovered content yet.
     */
    private boolean isWeatherContentPresent;

    /**
     * Passed through unchanged from create and returned by getRadarService.
     */
    private RadarService radarService;

    public static Observable<WeatherModule> create(final WeatherChannelDiscovery discovery,
                                                   final WeatherService service,
                                                   final UserChannelStore store,
                                                   final CurrentWeatherState state,
                                                   final boolean weatherPushEnabled,
                                                   final boolean isWeatherContentPresent,
                                                   final RadarService radarService) {
        // Each manager the createManager observable emits yields a new module. The remaining
        // arguments are captured from create as they were passed.
        return GenericChannelManager.createManager(discovery, store).map(new Func1<GenericChannelManager<WeatherContentChannel>, WeatherModule>() {
            @Override
            public WeatherModule call(final GenericChannelManager<WeatherContentChannel> manager) {
                return new WeatherModule(discovery, manager, service, state, weatherPushEnabled, isWeatherContentPresent, radarService);
            }
        });
    }

    /**
     * Protected, so code in this package or a subclass can build a module directly from a ready
     * ChannelManager without going through create.
     */
    protected WeatherModule(final WeatherChannelDiscovery discovery,
                            final ChannelManager<WeatherContentChannel> manager,
                            final WeatherService service,
                            final CurrentWeatherState state,
                            final boolean weatherAlertsEnabled,
                            final boolean isWeatherContentPresent,
                            final RadarService radarService) {
        this.discovery = discovery;
        this.manager = manager;
        this.service = service;
        this.state = state;
        this.weatherAlertsEnabled = weatherAlertsEnabled;
        // Kept apart from discovery results, so it can be true before any weather channel has been
        // discovered.
        this.isWeatherContentPresent = isWeatherContentPresent;
        this.radarService = radarService;
    }

    public WeatherChannelDiscovery getDiscovery() {
        return discovery;
    }

    public ChannelManager<WeatherContentChannel> getManager() {
        return manager;
    }

    public WeatherService getService() {
        return service;
    }

    public CurrentWeatherState getState() {
        return state;
    }

    public boolean isWeatherAlertsEnabled() {
        return weatherAlertsEnabled;
    }

    public boolean isWeatherContentPresent() {
        return isWeatherContentPresent;
    }

    public RadarService getRadarService() {
        return radarService;
    }
}
