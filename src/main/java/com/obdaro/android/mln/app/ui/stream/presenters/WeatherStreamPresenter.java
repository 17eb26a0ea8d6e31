/*
 * Drives the weather cell of a list. On attach and on start it works out which channel and units
 * apply. When that pair differs from the last one requested, or the last request failed and none
 * is running, it fetches current conditions and the daily forecast together, zips them into one
 * WeatherWidgetData on the io scheduler, and delivers it on the main thread. The fields loadedKey,
 * loading, failed, widgetData and locationName are shared between the request callbacks and
 * updateView, which maps them to one of three view states. The view is held weakly, so each push
 * to it is skipped once it is gone.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.stream.adapter.ListPresenter;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.weather.data.v0.WeatherLocationData;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The home stream's weather widget: the current conditions and the daily forecast of the weather
 * channel in use (the cell's own channel, else the one the user picked, else the one found near the
 * device, else the app's default), in the cell's or the user's units.
 */
public class WeatherStreamPresenter implements ListPresenter<WeatherStreamPresenter.WeatherView> {
    public static final String TAG = WeatherStreamPresenter.class.getSimpleName();

    private final WeatherStreamData streamData;
    private final WeatherModule module;
    /**
     * Starts as an empty reference, so viewRef.get() before attachView returns null instead of
     * throwing; detach resets it the same way rather than to null.
     */
    private WeakReference<WeatherView> viewRef = new WeakReference<>(null);
    /**
     * The running zip of the two service calls, or null; cancel() unsubscribes it.
     */
    private Subscription subscription;
    /**
     * Last successful result; cleared when a new request starts so data of the previous channel is
     * not shown under the new name.
     */
    @Nullable
    private WeatherWidgetData widgetData;
    /**
     * Starts as the channel's name and is replaced by the observed location's full name when the
     * service sends a non-empty one.
     */
    @Nullable
    private String locationName;
    /**
     * Channel id and units of the last request joined by a colon. refreshIfNeeded compares against
     * it to avoid refetching the same pair, and it is set back to null when a running request is
     * cut off so that pair runs again.
     */
    @Nullable
    private String loadedKey;
    /**
     * True from request() until onNext or onError, or until cancel() cuts the request off.
     */
    private boolean loading = false;
    /**
     * Set by onError and cleared by the next request; it lets refreshIfNeeded retry even when the
     * key is unchanged.
     */
    private boolean failed = false;

    public WeatherStreamPresenter(WeatherStreamData streamData, WeatherModule module) {
        this.streamData = streamData;
        this.module = module;
    }

    public void changeLocation() {
        final WeatherView view = viewRef.get();
        if (view != null) {
            view.launchWeatherChooser();
        }
    }

    /**
     * Does nothing when the cell has no weather uri, matching setHasCurrentWeather(false) in
     * attachView.
     */
    public void launchWeatherView() {
        final WeatherView view = viewRef.get();
        if (view != null && streamData.weatherUri != null) {
            view.launchCurrentWeather(streamData.weatherUri);
        }
    }

    @Override
    public void attachView(WeatherView view) {
        viewRef = new WeakReference<>(view);
        view.setHasCurrentWeather(streamData.weatherUri != null);
        // refreshIfNeeded may start a request that resets loading and locationName, so updateView
        // must run after it to show the new state.
        refreshIfNeeded();
        updateView();
    }

    @Override
    public void detach() {
        viewRef = new WeakReference<>(null);
        // A request still running when detached is marked unfinished by cancel(), so the next
        // attach fetches it again.
        cancel();
    }

    @Override
    public void start() {
        // the user may have picked another channel or units while the widget was away
        refreshIfNeeded();
        final WeatherView view = viewRef.get();
        if (view != null) {
            // Resumes the animation only if a request is still running, whereas stop() always
            // halts it.
            view.animateLoading(loading);
        }
    }

    @Override
    public void stop() {
        final WeatherView view = viewRef.get();
        if (view != null) {
            view.animateLoading(false);
        }
    }

    @Override
    public Class<WeatherView> getViewType() {
        return WeatherView.class;
    }

    /**
     * @return the channel the widget shows
     */
    WeatherContentChannel resolveChannel() {
        // Tries in order the cell's target channel, the user's chosen channel, the channel
        // resolved for the device's location, then the default. The first two count only when the
        // manager has them cached, so an uncached id falls through rather than being fetched; e.g.
        // an uncached targetChannelId plus a cached user id gives the user's channel.
        final ChannelManager<WeatherContentChannel> manager = module.getManager();
        final CurrentWeatherState state = module.getState();
        if (!Strings.isNullOrEmpty(streamData.targetChannelId) && manager.isChannelCached(streamData.targetChannelId)) {
            return manager.getChannel(streamData.targetChannelId);
        }
        final Optional<String> userChannelId = state.getUserActivatedChannelId();
        if (userChannelId.isPresent() && manager.isChannelCached(userChannelId.get())) {
            return manager.getChannel(userChannelId.get());
        }
        final Optional<WeatherContentChannel> nearby = state.getResolvedLocationChannel();
        // The Optional itself may be null, so both checks are needed before reading it.
        if (nearby != null && nearby.isPresent()) {
            return nearby.get();
        }
        return state.getDefaultChannel();
    }

    private WeatherService.Units resolveUnits() {
        // Units set on the cell win over the user's temperature setting.
        return streamData.targetUnits != null ? streamData.targetUnits : module.getState().getTemperatureUnit();
    }

    private void refreshIfNeeded() {
        final WeatherContentChannel channel = resolveChannel();
        final WeatherService.Units units = resolveUnits();
        // Changing either the channel or the units makes this differ from loadedKey.
        final String key = channel.getChannelId() + ":" + units;
        // Refetch when the pair changed, or when the last request failed and no other is running.
        // A pair that loaded fine, or is still loading, is left alone.
        if (!Objects.equal(key, loadedKey) || (failed && !loading)) {
            request(channel, units, key);
        }
    }

    private void request(final WeatherContentChannel channel, final WeatherService.Units units, final String key) {
        // Must come before loadedKey is set: cancel() clears loadedKey when a request was loading,
        // which would otherwise wipe the new key.
        cancel();
        loadedKey = key;
        loading = true;
        failed = false;
        // Drops old data and takes the channel's name so the view shows loading under the new
        // location at once.
        widgetData = null;
        locationName = channel.getName();
        final WeatherService service = module.getService();
        final Observable<WeatherLocationData> current = service.getLocationData(channel.getChannelId(), units);
        final Observable<DailyForecastData> forecast = service.getDailyForecast(channel.getChannelId(), units);
        // zip waits for both calls and combines their first items into one result; an error from
        // either call ends the whole stream through onError.
        subscription = Observable.zip(current, forecast, new Func2<WeatherLocationData, DailyForecastData, WeatherWidgetData>() {
                    @Override
                    public WeatherWidgetData call(WeatherLocationData locationData, DailyForecastData forecastData) {
                        // Runs on the io scheduler for each successful pair, so the channel and
                        // forecast are saved only when both calls succeeded, before the result
                        // reaches the main thread.
                        streamData.saveChannel(channel);
                        streamData.saveForecastData(forecastData);
                        final WeatherLocationData.Location location =
                                locationData.getObserved() != null ? locationData.getObserved().getLocation() : null;
                        if (location != null && !Strings.isNullOrEmpty(location.getFullName())) {
                            locationName = location.getFullName();
                        }
                        // An IllegalStateException thrown here for missing conditions reaches
                        // onError in the same way as a network failure.
                        return createWidgetData(locationData, forecastData);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<WeatherWidgetData>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // loadedKey is kept, so refreshIfNeeded retries this pair only through the
                        // failed flag.
                        Timber.w(e, "Unable to load the weather of channel %s", channel.getChannelId());
                        loading = false;
                        failed = true;
                        updateView();
                    }

                    @Override
                    public void onNext(WeatherWidgetData data) {
                        loading = false;
                        widgetData = data;
                        updateView();
                    }
                });
    }

    private void cancel() {
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
            // Only an unfinished request is undone; after onNext or onError loading is already
            // false and loadedKey stays, so the same pair is not fetched again.
            if (loading) {
                // an interrupted request is done again next time
                loading = false;
                loadedKey = null;
            }
        }
    }

    /**
     * Maps state to one of three displays: loading shows the non-error loading view and animates
     * it; failure or no data shows the error form of the loading view; otherwise loading is hidden
     * and the data shown. The location name is set in every case.
     */
    private void updateView() {
        final WeatherView view = viewRef.get();
        if (view == null) {
            return;
        }
        view.setWeatherLocation(locationName);
        if (loading) {
            view.setWeatherData(null);
            view.showLoading(false);
            view.animateLoading(true);
        } else if (failed || widgetData == null) {
            view.hideLoading();
            view.setWeatherData(null);
            view.showLoading(true);
        } else {
            view.hideLoading();
            view.setWeatherData(widgetData);
        }
    }

    /**
     * @throws IllegalStateException when the service sent no current conditions
     */
    static WeatherWidgetData createWidgetData(WeatherLocationData locationData, DailyForecastData forecastData) {
        final WeatherLocationData.Observed observed = locationData.getObserved();
        if (observed == null || observed.getTemperature() == null) {
            throw new IllegalStateException("Weather service returned no current conditions");
        }
        final List<DailyForecastData.Day> days = forecastData.getDays();
        // Observed high and low win, and each missing one falls back to the first forecast day;
        // e.g. observed high 20 and low null with a first day of 22/14 gives high 20, low 14. With
        // no days both stay as observed, possibly null, hence the Optionals.
        Integer high = observed.getHigh();
        Integer low = observed.getLow();
        if (!days.isEmpty()) {
            high = high != null ? high : days.get(0).getHigh();
            low = low != null ? low : days.get(0).getLow();
        }
        final WeatherWidgetData.Conditions conditions = new WeatherWidgetData.Conditions(
                Strings.nullToEmpty(observed.getCondition()),
                Optional.fromNullable(high),
                Optional.fromNullable(low),
                Strings.emptyToNull(observed.getIconUrl()),
                observed.getTemperature());
        // today is in the current conditions, the forecast row shows the days after it
        final ImmutableList.Builder<WeatherWidgetData.Forecast> forecasts = ImmutableList.builder();
        // Day 0 is skipped. A day with neither high nor low is dropped, and a day with only a low
        // shows that low; e.g. days [first, (null, 5), (null, null)] yield one forecast of 5.
        for (int i = 1; i < days.size(); i++) {
            final DailyForecastData.Day day = days.get(i);
            final Integer temperature = day.getHigh() != null ? day.getHigh() : day.getLow();
            if (temperature != null) {
                forecasts.add(new WeatherWidgetData.Forecast(Strings.nullToEmpty(day.getDayOfWeek()), temperature,
                        Strings.emptyToNull(day.getIconUrl())));
            }
        }
        return new WeatherWidgetData(conditions, forecasts.build());
    }

    public interface WeatherView {
        void showLoading(boolean isError);

        void hideLoading();

        void animateLoading(boolean active);

        void setWeatherLocation(@Nullable String locationDescription);

        void setWeatherData(@Nullable WeatherWidgetData data);

        void setHasCurrentWeather(boolean hasCurrentWeather);

        void launchWeatherChooser();

        void launchCurrentWeather(MlnUri weatherUri);
    }

    /**
     * Accepts every WeatherStreamData and gives each a new presenter sharing the one module.
     */
    public static class Factory implements StreamAdapter.PresenterFactory<WeatherStreamData, WeatherView, WeatherStreamPresenter> {
        private final WeatherModule module;

        public Factory(WeatherModule module) {
            this.module = module;
        }

        @Override
        public boolean canCreate(WeatherStreamData data) {
            return true;
        }

        @Override
        public WeatherStreamPresenter createPresenter(WeatherStreamData data) {
            return new WeatherStreamPresenter(data, module);
        }
    }
}
