/*
 * Shows the forecast page of a weather channel in the attached view. Both setChannelId and
 * attachView trigger showForecast, which does nothing while no view is attached; the view is held
 * weakly. An explicitly set channel id wins, and otherwise WeatherUtils resolves one from the
 * CurrentWeatherState. When the service has no URL for the channel and temperature unit, the view
 * gets an error message instead.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Shows the mobile forecast page of a weather channel: the one set, else the user's current
 * weather channel (chosen, else resolved from the location, else the app's default).
 */
public class WeatherForecastPresenter {

    private final CurrentWeatherState state;
    private final WeatherService service;
    private Optional<String> channelId = Optional.absent();
    private WeakReference<View> viewRef = new WeakReference<>(null);

    public WeatherForecastPresenter(CurrentWeatherState state, WeatherService service) {
        this.state = Preconditions.checkNotNull(state);
        this.service = Preconditions.checkNotNull(service);
    }

    public void setChannelId(String channelId) {
        // A null id clears the override, so the forecast falls back to the resolved channel.
        this.channelId = Optional.fromNullable(channelId);
        showForecast();
    }

    public void attachView(View view) {
        Preconditions.checkNotNull(view, "Attempted to attach a null view");
        viewRef = new WeakReference<>(view);
        showForecast();
    }

    public void detachView() {
        // channelId is kept across detach, so a view that attaches again shows the same channel.
        viewRef = new WeakReference<>(null);
    }

    private void showForecast() {
        final View view = viewRef.get();
        if (view != null) {
            final String id = channelId.isPresent() ? channelId.get() : WeatherUtils.resolveWeatherChannelId(state);
            // The URL is rebuilt on every call with the current temperature unit, so attaching
            // again picks up a changed unit.
            final Optional<String> url = service.getForecastPageUrl(id, state.getTemperatureUnit());
            if (url.isPresent()) {
                view.displayForecastForUrl(url.get());
            } else {
                view.showError("No forecast is available for this location");
            }
        }
    }

    public interface View {
        void displayForecastForUrl(String mobileForecastUrl);

        void showError(String errorMessage);
    }
}
