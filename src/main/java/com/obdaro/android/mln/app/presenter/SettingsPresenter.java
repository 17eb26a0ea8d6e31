/*
 * Decides which settings entries a SettingsView shows and keeps its weather units and debug mode
 * in sync. The visibility flags are computed once in the constructor from the push and weather
 * modules and from app settings. They are applied when a view attaches, and the view is then held
 * weakly. Later unit or debug changes reach the view only while it is attached. Unit changes are
 * always written to the shared CurrentWeatherState first, even with no view.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;

public class SettingsPresenter {
    private WeakReference<SettingsView> viewRef = new WeakReference<>(null);
    private CurrentWeatherState state;
    private final boolean isWeatherPresent;
    private final boolean isPushEnabled;
    private final boolean hideDoappBranding;
    private final boolean hideContactSuppport;
    private boolean debugMode;

    public SettingsPresenter(
             SettingRetriever settings,
             PushModule pushModule,
             WeatherModule weatherModule,
             boolean debugMode) {
        this.state = weatherModule.getState();
        this.isWeatherPresent = weatherModule.isWeatherContentPresent();
        // Push settings appear only if the device supports push and either the app supports push
        // or weather alerts are enabled.
        this.isPushEnabled = pushModule.doesDeviceSupportPush() &&
                 (pushModule.doesAppSupportPush() || weatherModule.isWeatherAlertsEnabled());
        hideDoappBranding =
                 settings.getSettingForKey("HIDE_DOAPP_BRANDING", RxDataUtils.STRING_AS_BOOLEAN).or(false);
        String supportEmail = settings.getSettingForKey("SUPPORT_EMAIL").orNull();
        // The contact-support entry is hidden when SUPPORT_EMAIL is missing or empty.
        hideContactSuppport = Strings.isNullOrEmpty(supportEmail);
        this.debugMode = debugMode;
    }

    public void attachView(SettingsView view) {
        if (!isPushEnabled) {
            view.hidePushPreference();
        }
        if (!isWeatherPresent) {
            view.hideWeatherPreference();
        }
        if (hideContactSuppport) {
            view.hideContactSupportPreference();
        }
        view.updateSelectedUnits(state.getTemperatureUnit());
        view.hideDoappBranding(hideDoappBranding);
        view.setDebugMode(debugMode);
        // The view is stored only after its initial state is pushed, so the setters below reach a
        // view only once it is fully set up.
        viewRef = new WeakReference<>(view);
    }

    public void detatchView() {
        viewRef = new WeakReference<>(null);
    }

    public void setWeatherUnits(WeatherService.Units units) {
        state.setTemperatureUnit(units);
        SettingsView view = viewRef.get();
        if (view != null) {
            view.updateSelectedUnits(units);
        }
    }

    public void setDebugMode(boolean debugMode) {
        // An unchanged value causes no view call.
        if (this.debugMode != debugMode) {
            this.debugMode = debugMode;
            SettingsView view = viewRef.get();
            if (view != null) {
                view.setDebugMode(this.debugMode);
            }
        }
    }

    public interface SettingsView {
        void hidePushPreference();

        void hideWeatherPreference();

        void hideContactSupportPreference();

        void updateSelectedUnits(WeatherService.Units units);

        void hideDoappBranding(boolean show);

        void setDebugMode(boolean enabled);
    }
}
