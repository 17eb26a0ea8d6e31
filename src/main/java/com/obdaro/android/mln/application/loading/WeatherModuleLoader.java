/*
 * Builds the weather module during app loading. call() reads the weather-service, channel-config,
 * default-channel, advanced-service and radar settings, and stops with a precondition error when a
 * required one is missing. It then combines the default weather channel with a channel looked up
 * by the given location into an ApplicationWeatherState. Each state becomes a WeatherModule
 * through flatMap, which is wrapped in a LoadingResult. The result's applier later repairs the
 * active channel if needed and installs the module on the loading activity.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.ApplicationUserChannelStore;
import com.obdaro.android.mln.app.data.ApplicationWeatherState;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.channels.data.ChannelConfigData;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.radar.service.RadarService;
import com.obdaro.mlndata.radar.service.WeatherDotComRadarService;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.weather.data.v1.WeatherServiceConfig;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.Map;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class WeatherModuleLoader implements Func0<Observable<LoadingResult>> {

    public static final String TAG = WeatherModuleLoader.class.getSimpleName();
    /**
     * Weak reference to the context; create() passes the application context, which lives as long
     * as the process.
     */
    private final WeakReference<Context> wAppContext;
    private final SharedPreferences prefs;
    private final SettingRetriever settings;
    private final Location weatherLocation;

    private WeatherModuleLoader(Context context, SharedPreferences prefs, SettingRetriever settings, Location weatherLocation) {
        this.wAppContext = new WeakReference<Context>(context);
        this.prefs = prefs;
        this.settings = settings;
        this.weatherLocation = weatherLocation;
    }

    public static Observable<LoadingResult> create(Context context, SharedPreferences prefs, SettingRetriever settings, Location weatherLocation) {
        // subscribeOn(Schedulers.io()) moves call() and the subscription of the chain it returns
        // onto an io thread.
        return Observable.defer(new WeatherModuleLoader(context.getApplicationContext(), prefs, settings, weatherLocation))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<LoadingResult> call() {
        final long startMs = AppLoadingActivity.getElapsedMs();
        Timber.d("Starting weather module update at " + startMs);
        Context context = wAppContext.get();
        Preconditions.checkNotNull(context, "Unable to create wx with a null app context");



        OkNetwork okNetwork = MobileLocalNews.getNetworkService();
        //Acquiring the generic weather config
        Optional<WeatherServiceConfig> weatherServiceConfig = settings.getSettingForKey("WEATHER_CONFIG_OBJECT", RxDataUtils.mapJsonFromString(WeatherServiceConfig.class));
        // The IllegalStateException from checkState is caught by defer and reported through
        // onError, so loading fails instead of emitting a result.
        Preconditions.checkState(weatherServiceConfig.isPresent(), "Cannot proceed to start app with invalid weather configuration object");


        //acquire the channel settings defaults from the settings file
        ChannelConfigData channelSettings = getChannelConfigData();
        // getChannelConfigData returns null when CHANNEL_CONFIG is absent or its map has no "wx"
        // entry.
        Preconditions.checkState(channelSettings != null, "Cannot proceed to start app with invalid channel configuration object");

        final WeatherChannelDiscovery discovery = new WeatherChannelDiscovery(okNetwork, channelSettings);
        // This already throws IllegalStateException if DEFAULT_CHANNELS is missing.
        Observable<WeatherContentChannel> defaultWxChannelObservable = getDefaultWeatherContentChannel(discovery);



        Optional<String> weatherServiceUrl = settings.getSettingForKey("ADVANCED_WEATHER_SERVICE");
        Preconditions.checkState(weatherServiceUrl.isPresent(), "Cannot proceed to start app with invalid advanced wx configuration object");
        //if we have radar/weather subcategories
        ContentRetriever retriever = MobileLocalNews.getContentRetriever();
        boolean hasWeatherContent;
        Optional<Boolean> hideWeatherWidget = settings.getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN);
        //instead of the settings value, lets dynamically determine the presence of radar/weather in the subcategories
        if (channelSettings.isPushEnabled() || (hideWeatherWidget.isPresent() && !hideWeatherWidget.get())) {
            hasWeatherContent = true;
        } else {
            FluentIterable<Subcategory> appSubcategories = FluentIterable.from(retriever.getCategories())
                    .transformAndConcat(Categories.TO_SUBCATS);
            // True when any subcategory of any category has type RADAR or WEATHER; an empty
            // category list gives false.
            hasWeatherContent = Iterables.any(appSubcategories, RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.RADAR, SubcategoryType.WEATHER)));
        }
        WeatherService weatherService = new WeatherService(okNetwork, weatherServiceConfig.get(), MobileLocalNews.getAppId(), weatherServiceUrl.get());
        UserChannelStore store = new ApplicationUserChannelStore(context);

        Observable<Optional<WeatherContentChannel>> detectedLocationWxChannelObservable = getAppLocationWeatherChannel(discovery);

        // combineLatest emits only after both sources have emitted at least once, then again on
        // each new item from either. The location source emits at most one item because of
        // first(), so further states come only from the default-channel observable.
        Observable<ApplicationWeatherState> appWxStateObsv =
                Observable.combineLatest(
                        defaultWxChannelObservable,
                        detectedLocationWxChannelObservable,
                        new Func2<WeatherContentChannel, Optional<WeatherContentChannel>, ApplicationWeatherState>() {
                            @Override
                            public ApplicationWeatherState call(WeatherContentChannel defaultWxChannel, Optional<WeatherContentChannel> detectedChannel) {
                                Preconditions.checkNotNull(defaultWxChannel, "Cannot have a null default channel");
                                return new ApplicationWeatherState(prefs, detectedChannel, defaultWxChannel);
                            }
                        });

        Optional<String> radarServiceApiKey = settings.getSettingForKey("RADAR_SERVICE_API_KEY");
        // A missing RADAR_SERVICE_API_KEY does not stop loading; the literal "invalid" is passed
        // in its place.
        RadarService radarService = new WeatherDotComRadarService(okNetwork, radarServiceApiKey.or("invalid"));


        // Copied to a final local so that the anonymous Func1 can capture it.
        final boolean hasContent = hasWeatherContent;
        // flatMap subscribes to each WeatherModule.create observable and merges their output, so
        // every emitted module maps to one LoadingResult.
        return appWxStateObsv.flatMap(new Func1<ApplicationWeatherState, Observable<WeatherModule>>() {
            @Override
            public Observable<WeatherModule> call(ApplicationWeatherState applicationWeatherState) {
                return WeatherModule.create(discovery, weatherService, store, applicationWeatherState, channelSettings.isPushEnabled(), hasContent, radarService);
            }
        }).map(new Func1<WeatherModule, LoadingResult>() {
            @Override
            public LoadingResult call(final WeatherModule weatherModule) {
                return new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
                    @Override
                    public void applyLoadingResult(AppLoadingActivity activity) {
                        CurrentWeatherState state = weatherModule.getState();
                        ChannelManager<WeatherContentChannel> manager = weatherModule.getManager();
                        Optional<String> userActivatedChannelId = state.getUserActivatedChannelId();
                        // This check runs when the activity executes the applier, not when the
                        // module is built. If the saved user channel id is not cached by the
                        // manager, the state switches to the resolved location channel first.
                        if (userActivatedChannelId.isPresent() && !manager.isChannelCached(userActivatedChannelId.get())) {
                            Timber.w("Selected channel isn't in the ChannelManager, Setting current to be the resolved channel");
                            state.activateResolvedLocationChannel();
                        }
                        activity.applyWeatherModule(weatherModule);
                    }
                });
            }
        });
    }

    /**
     * Throws IllegalStateException when DEFAULT_CHANNELS is absent; otherwise it returns the
     * observable that discovery parses from that JSON.
     */
    @Nullable
    private Observable<WeatherContentChannel> getDefaultWeatherContentChannel(WeatherChannelDiscovery discovery) {
        Optional<String> defaultChannelJson = settings.getSettingForKey("DEFAULT_CHANNELS");
        Preconditions.checkState(defaultChannelJson.isPresent(), "Settings file is missing default channel object");
        Observable<WeatherContentChannel> defaultWxChannelObservable = discovery.extractChannelsFromDefaultsJson(defaultChannelJson.get());
        return defaultWxChannelObservable;
    }

    /**
     * Parses CHANNEL_CONFIG as a map of ChannelConfigData keyed by name and returns the "wx"
     * entry. It returns null when the setting is absent or the map lacks "wx".
     */
    @Nullable
    private ChannelConfigData getChannelConfigData() {
        ChannelConfigData channelSettings = null;
        Optional<String> channelSettingsJson = settings.getSettingForKey("CHANNEL_CONFIG");
        if (channelSettingsJson.isPresent()) {
            Map<String, ChannelConfigData> rawChannelConfig = RxDataUtils.gson().fromJson(channelSettingsJson.get(), ChannelConfigData.MAP_TYPE);
            //currently assume only wx settings exist
            channelSettings = rawChannelConfig.get("wx");
        }
        return channelSettings;
    }

    /**
     * Looks up a channel by the location's latitude and longitude and wraps it in Optional,
     * emitting absent if the lookup completes empty. first() keeps only the first channel, so on
     * success exactly one item is emitted. weatherLocation must be non-null, or this throws while
     * call() runs.
     */
    private Observable<Optional<WeatherContentChannel>> getAppLocationWeatherChannel(WeatherChannelDiscovery discovery) {
        return discovery.lookupChannelByGeo(weatherLocation.getLatitude(), weatherLocation.getLongitude())
                .map(new Func1<WeatherContentChannel, Optional<WeatherContentChannel>>() {
                    @Override
                    public Optional<WeatherContentChannel> call(WeatherContentChannel weatherContentChannel) {
                        return Optional.of(weatherContentChannel);
                    }
                })
                .defaultIfEmpty(Optional.<WeatherContentChannel>absent())
                .first();
    }
}
