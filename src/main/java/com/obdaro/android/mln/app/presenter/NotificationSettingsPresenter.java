/*
 * Holds the notification settings state and pushes it to a weakly held view. The constructor reads
 * the news opt-in, the weather alert flag and the channel manager from the injected modules.
 * attachView then sends the view its full state. addLocation and setUserNotification first store a
 * channel config in the manager, then may subscribe or unsubscribe the channel with the push
 * service, and finally rebuild the view's location list and alert option flag. Each push request
 * is handed to the push module's background subscription holder.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Presenter used to hold state of notification settings and apply presenter logic for behavior of the notification
 * settings view.
 */
public class NotificationSettingsPresenter {
    /**
     * Starts out empty so get() returns null before attach. A weak reference lets the view be
     * collected even while this presenter still exists.
     */
    private WeakReference<NotificationSettingsView> viewRef = new WeakReference<>(null);

    private final ChannelManager<WeatherContentChannel> manager;
    private final PushModule pushModule;
    private boolean didUserOptInNewsPush;
    /**
     * Read once from the weather module at construction.
     */
    private boolean weatherPushEnabled;
    private boolean debugEnabled;

    public NotificationSettingsPresenter(
             WeatherModule weatherModule,
             PushModule pushModule,
             boolean didUserOptInNewsPush,
             boolean debugEnabled) {
        this.manager = weatherModule.getManager();
        this.pushModule = pushModule;
        this.didUserOptInNewsPush = didUserOptInNewsPush;
        this.weatherPushEnabled = weatherModule.isWeatherAlertsEnabled();
        this.debugEnabled = debugEnabled;
    }

    /**
     * The reference is stored before the view is filled in, so later updates reach this view.
     * Every one of the five view setters is called here with the current state.
     */
    public void attachView(NotificationSettingsView view) {
        viewRef = new WeakReference<>(view);
        view.setWeatherLocations(createLocationList());
        view.setAlertOptionsEnabled(shouldEnableAlertOption());
        view.setNewsAlertsEnabled(didUserOptInNewsPush);
        view.enableNewsPushSettings(pushModule.doesAppSupportPush());
        view.enableWeatherLocationSettings(shouldEnableWeatherAlertsPushSettings());
    }

    /**
     * Replaces the view with an empty reference, so later updates skip the view by their null
     * checks.
     */
    public void detatchView() {
        viewRef = new WeakReference<>(null);
    }

    /**
     * A channel whose push is enabled gets a config with user push on and is subscribed at once.
     * Any other channel gets the default config and sends no push request. The config is stored
     * before the view is refreshed, so the rebuilt list already includes it.
     */
    public void addLocation(WeatherContentChannel channel) {
        UserChannelConfig config;
        if (channel.isPushEnabled()) {
            config = new UserChannelConfig.Builder().setUserPush(true)
                     .build();
            updateChannelRegistration(channel, true);
        } else {
            config = UserChannelConfig.DEFAULT;
        }
        manager.setChannelConfig(channel, config);
        NotificationSettingsView view = viewRef.get();
        if (view != null) {
            view.setWeatherLocations(createLocationList());
            view.setAlertOptionsEnabled(shouldEnableAlertOption());
        }
    }

    public void setNewsAlertsEnabled(boolean enabled) {
        this.didUserOptInNewsPush = enabled;
        NotificationSettingsView view = viewRef.get();
        if (view != null) {
            view.setNewsAlertsEnabled(enabled);
            view.setAlertOptionsEnabled(shouldEnableAlertOption());
        }
    }

    /**
     * Copies the stored config through newBuilder and changes only the user push flag. The push
     * request follows the flag both ways: true subscribes and false unsubscribes.
     */
    public void setUserNotification(String channelId, boolean enabled) {
        WeatherContentChannel channel = manager.getChannel(channelId);
        UserChannelConfig config = manager.getConfig(channelId).newBuilder()
                 .setUserPush(enabled)
                 .build();
        manager.setChannelConfig(channel, config);
        updateChannelRegistration(channel, enabled);
        NotificationSettingsView view = viewRef.get();
        if (view != null) {
            view.setWeatherLocations(createLocationList());
            view.setAlertOptionsEnabled(shouldEnableAlertOption());
        }
    }

    /**
     * Builds one entry per channel, in the order the manager returns them. Each entry pairs the
     * channel's own push flag with the user's stored choice.
     */
    private List<WeatherAlertLocation> createLocationList() {
        ImmutableList.Builder<WeatherAlertLocation> builder = ImmutableList.builder();
        for (WeatherContentChannel channel : manager.getAllChannels()) {
            UserChannelConfig config = manager.getConfig(channel.getChannelId());
            String channelDisplayName = getChannelDisplayName(channel);
            WeatherAlertLocation alertLocation = new WeatherAlertLocation(channel.getChannelId(), channelDisplayName,
                     channel.isPushEnabled(), config.isUserPush()
            );
            builder.add(alertLocation);
        }
        return builder.build();
    }

    /**
     * In debug mode the id is appended for telling channels apart, e.g. name "Home" and id "abc"
     * give "Home (abc)".
     */
    private String getChannelDisplayName(WeatherContentChannel channel) {
        String result;
        if (debugEnabled) {
            result = channel.getName() + " (" + channel.getChannelId() + ")";
        } else {
            result = channel.getName();
        }
        return result;
    }

    private boolean shouldEnableAlertOption() {
        // && binds tighter than ||, so this reads (news opt-in and app push support) or any
        // channel opted in. Example: opted in, but the app has no push support and no channel is
        // opted in, gives false.
        return didUserOptInNewsPush && pushModule.doesAppSupportPush() || ChannelUtils.anyChannelHasPushOptedIn(manager);
    }

    private boolean shouldEnableWeatherAlertsPushSettings() {
        // The weather push flag is the constructor's snapshot, so only the channel check can
        // change this result after construction.
        return weatherPushEnabled || ChannelUtils.anyChannelHasPushOptedIn(manager);
    }

    /**
     * Without a push token this does nothing: no request is made and nothing is logged. The stored
     * channel config is not rolled back.
     */
    private void updateChannelRegistration(final ContentChannel channel, final boolean enableAlerts) {
        ChannelPushService service = pushModule.getChannelPushService();

        Optional<String> tokenOptional = pushModule.getGcmPushToken();
        if (tokenOptional.isPresent()) {
            String token = tokenOptional.get();
            Observable<PushSubscriptionResponse> response;
            if (enableAlerts) {
                response = service.subscribeToChannel(token, channel.getChannelId());
            } else {
                response = service.unsubscribeToChannel(token, channel.getChannelId());
            }
            // Both callbacks only log, so a failed request leaves the manager's config as it was
            // set.
            Subscription subscription = response.subscribe(
                     new Action1<PushSubscriptionResponse>() {
                         @Override
                         public void call(PushSubscriptionResponse pushSubscriptionResponse) {
                             Timber.i(
                                      "Channel Push for %s (%s) subscribed = %b",
                                      channel.getName(), channel.getChannelId(), pushSubscriptionResponse.getSubscribed()
                             );
                         }
                     }, new Action1<Throwable>() {
                         @Override
                         public void call(Throwable throwable) {
                             Timber.e(
                                      "Failed to %s from channel %s (%s)",
                                      enableAlerts ? "subscribe" : "unsubscribe",
                                      channel.getName(), channel.getChannelId()
                             );
                         }
                     });
            // The subscription is tracked by the push module, not by this presenter, so it is not
            // tied to view detach.
            pushModule.getBackgroundPushSub().add(subscription);
        }
    }

    /**
     * Immutable row for the view: pushEnabled is the channel's own push flag and userPush is the
     * user's choice from the stored config.
     */
    public static class WeatherAlertLocation {
        private final String channelId;
        private final String name;
        private final boolean pushEnabled;
        private final boolean userPush;

        public WeatherAlertLocation(String channelId, String name, boolean pushEnabled, boolean userPush) {
            this.channelId = channelId;
            this.name = name;
            this.pushEnabled = pushEnabled;
            this.userPush = userPush;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getName() {
            return name;
        }

        public boolean isPushEnabled() {
            return pushEnabled;
        }

        public boolean isUserPush() {
            return userPush;
        }
    }

    /**
     * Implemented by the settings screen. Every call comes from this presenter, either while
     * attached or through the weak reference.
     */
    public interface NotificationSettingsView {
        void setAlertOptionsEnabled(boolean enabled);

        void setWeatherLocations(List<WeatherAlertLocation> locations);

        void setNewsAlertsEnabled(boolean enabled);

        void enableNewsPushSettings(boolean enabled);

        void enableWeatherLocationSettings(boolean enabled);

    }
}
