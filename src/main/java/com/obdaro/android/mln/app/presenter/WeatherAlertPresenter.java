/*
 * Drives the weather-alert step of the welcome wizard: it shows a location channel with its alert
 * setting, records the user's channel and alert choices, and applies them when the wizard
 * completes. attachView picks the starting channel from the shared weather state, while
 * setLocation and setAlertEnabled only record choices. onWizardComplete makes a changed channel
 * active, saves the push preference, subscribes for push when alerts are on and marks the user as
 * prompted; cancelling only marks the user as prompted.
 */
package com.obdaro.android.mln.app.presenter;

import android.content.Context;

import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscription;

public class WeatherAlertPresenter implements WarmWelcomeActivity.WizardCompleteListener {

    private final CurrentWeatherState state;
    private final ChannelManager<WeatherContentChannel> manager;
    private WeatherContentChannel currentChannel;

    private WeakReference<WelcomeView> viewWeakReference = new WeakReference<>(null);

    /**
     * Set only through setLocation, so the channel shown at attach never counts as a change.
     */
    private Optional<WeatherContentChannel> updatedChannel = Optional.absent();
    /**
     * Defaults to true, so alerts are saved as on unless setAlertEnabled(false) is called before
     * completion.
     */
    private boolean currentChannelAlerts = true;

    public WeatherAlertPresenter(CurrentWeatherState state,
                                 ChannelManager<WeatherContentChannel> manager) {
        this.state = state;
        this.manager = manager;

    }

    public void attachView(WelcomeView view) {
        viewWeakReference = new WeakReference<>(view);

        // The resolved location channel wins; the default channel is used when none was resolved.
        currentChannel = (WeatherContentChannel) state.getResolvedLocationChannel().or(state.getDefaultChannel());

        switchChannel(currentChannel, false);
    }

    private void switchChannel(WeatherContentChannel channel, boolean updatePushEnabled) {
        // attachView passes false, so only a channel picked through setLocation is remembered for
        // onWizardComplete.
        if (updatePushEnabled) {
            updatedChannel = Optional.of(channel);
        }

        WelcomeView view = viewWeakReference.get();
        if (view != null) {
            view.setLocationName(channel.getName());
            view.setAlertEnabled(channel.isPushEnabled());
            // The checkbox is always shown checked, while setAlertEnabled reflects the channel's
            // own push flag.
            view.setAlertChecked(true);
        }
    }

    public void detatchView() {
        viewWeakReference = new WeakReference<>(null);
    }

    public void setAlertEnabled(boolean enabled) {
        currentChannelAlerts = enabled;
    }

    public void setLocation(WeatherContentChannel channel) {
        switchChannel(channel, true);
    }

    @Override
    public void onWizardComplete(Context context) {
        // Compares channel ids, so picking the channel that is already current does not call
        // setChannelToActive.
        if (updatedChannel.isPresent()
                && !updatedChannel.get().getChannelId()
                .equals(currentChannel.getChannelId())) {
            currentChannel = updatedChannel.get();
            state.setChannelToActive(currentChannel);
        }

        //Update the currentChannel
        UserChannelConfig config = new UserChannelConfig.Builder()
                .setUserPush(currentChannelAlerts)
                .build();

        // Runs after the possible switch, so the config is stored for the channel the user ended
        // with.
        manager.setChannelConfig(currentChannel, config);

        if (currentChannelAlerts) {
            registerForPush();
        }

        Persistence.setUserPromptedForWeather(
                MobileLocalNews.getSharedPreferences(context), true);
    }

    /**
     * Does nothing without a push token. Errors from the subscribe call are replaced by an empty
     * stream so the subscription ends quietly, and it is added to the push module's background
     * collection.
     */
    private void registerForPush() {
        PushModule pushModule = MobileLocalNews.getPushModule();

        Optional<String> deviceToken = MobileLocalNews.getPushModule()
                .getGcmPushToken();
        if (deviceToken.isPresent()) {
            Subscription channelReg = pushModule
                    .getChannelPushService()
                    .subscribeToChannel(deviceToken.get(),
                            currentChannel.getChannelId())
                    .onErrorResumeNext(Observable.empty())
                    .subscribe();
            pushModule.getBackgroundPushSub().add(channelReg);
        }
    }

    @Override
    public void onWizardCancelled(Context context) {
        Persistence.setUserPromptedForWeather(
                MobileLocalNews.getSharedPreferences(context), true);
    }

    public interface WelcomeView {
        void setLocationName(String name);

        void setAlertChecked(boolean on);

        void setAlertEnabled(boolean enabled);
    }
}
