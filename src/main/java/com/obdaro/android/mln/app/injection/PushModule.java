/*
 * Builds the push notification bundle: the general and channel push services, the device's push
 * token, whether the app has any push subcategory, and a tester override for device support.
 * create reads the tester override from shared preferences right away. It defers the rest until
 * subscription, where it builds both services from settings, optionally unregisters a legacy
 * token, and maps each token emitted by InstanceIdObservable to a new PushModule. Incoming alerts
 * go through onNewAlert into a named RxBus that callers observe via getNotificationObservable.
 * doesDeviceSupportPush combines the override with whether a token is present.
 */
package com.obdaro.android.mln.app.injection;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.push.InstanceIdObservable;
import com.obdaro.android.tools.rx.RxBus;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.content.utility.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.obdaro.mlndata.push.service.ChannelPushServiceImpl;
import com.obdaro.mlndata.push.service.GeneralPushService;
import com.obdaro.mlndata.push.service.GeneralPushServiceImpl;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class PushModule {
    public static final String TAG = PushModule.class.getSimpleName();
    /**
     * Name given to the RxBus that carries incoming alerts.
     */
    private static final String NOTIFICATION_PUSH_BUS = TAG + ".NOTIFICATION_PUSH_BUS";
    private GeneralPushService generalPushService;
    private ChannelPushService channelPushService;
    /**
     * Absent when InstanceIdObservable emitted no token; unless overridden, its presence decides
     * device support.
     */
    private Optional<String> gcmPushToken;
    /**
     * Created empty for each instance and handed out through getBackgroundPushSub, so callers can
     * collect background push subscriptions there.
     */
    private CompositeSubscription backgroundPushSub;

    /**
     * A present true or false forces the answer of doesDeviceSupportPush; absent leaves the answer
     * to whether a token exists.
     */
    private final Optional<Boolean> overrideDeviceSupport;
    /**
     * Determines if the currently connected app has push enabled.
     */
    private boolean isAppPushEnabled;

    private final RxBus<PushMessage> notificationBus;

    protected PushModule(GeneralPushService generalPushService,
                         ChannelPushService channelPushService,
                         Optional<String> gcmPushToken,
                         boolean isAppPushEnabled,
                         Optional<Boolean> overrideDeviceSupport) {
        this.generalPushService = generalPushService;
        this.channelPushService = channelPushService;
        this.gcmPushToken = gcmPushToken;
        this.isAppPushEnabled = isAppPushEnabled;
        this.overrideDeviceSupport = overrideDeviceSupport;
        this.backgroundPushSub = new CompositeSubscription();
        this.notificationBus = RxBus.publishBus(NOTIFICATION_PUSH_BUS);
    }

    public static Observable<PushModule> create(final Context context, final OkNetwork network,
                                                final ContentRetriever content,
                                                final SettingRetriever settings, final String appId) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);

        Optional<Boolean> deviceSupportOverride;

        final String pushKey = context.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT);
        // Determine if we should override the device level support for android.
        final String pushStatus = prefs.getString(pushKey, null);
        // Example: a stored value equal to tester_push_support_enabled gives Optional.of(true),
        // and one equal to tester_push_support_disabled gives Optional.of(false). A null or empty
        // value, the tester_push_support_device value, or any other string gives absent.
        if (!Strings.isNullOrEmpty(pushStatus)
                && !context.getString(R.string.tester_push_support_device).equals(pushStatus)) {
            if (context.getString(R.string.tester_push_support_enabled).equals(pushStatus)) {
                deviceSupportOverride = Optional.of(true);
            } else if (context.getString(R.string.tester_push_support_disabled).equals(pushStatus)) {
                deviceSupportOverride = Optional.of(false);
            } else {
                deviceSupportOverride = Optional.absent();// default to static logic.
            }
        } else {
            deviceSupportOverride = Optional.absent();// default to static logic.
        }

        // Cache final instance for inner types.
        final Optional<Boolean> overridePushSupport = deviceSupportOverride;

        // Deferred so that the setting lookups, service construction and legacy token unregister
        // run on each subscription, not when create is called.
        return Observable.defer(new Func0<Observable<PushModule>>() {
            @Override
            public Observable<PushModule> call() {
                // Guava Optional.get throws IllegalStateException when the setting is missing.
                // PUSH_REGISTRATION_URL, PUSH_CHANNEL_REGISTRATION_HOST and
                // ANDROID_PUSH_PROJECT_ID are all read this way.
                final String pushRegUrl = settings.getSettingForKey("PUSH_REGISTRATION_URL").get();
                final GeneralPushService generalPushService =
                        new GeneralPushServiceImpl(network, pushRegUrl, appId);
                // unsubscribe from the previous push ID if necessary
                final boolean doUnregister = Persistence.shouldUnregisterOldGCMToken(prefs);
                // The flag is cleared on success, on failure and when no old token is stored, so
                // the legacy unregister is attempted only until one attempt finishes.
                if (doUnregister) {
                    Timber.d("Considering the unregister of old push token");
                    // The legacy token lives in a separate preferences file, named from the
                    // MobileLocalNews simple name plus .SHARED_PREFS_NAME, not in prefs.
                    final String tokenKey =
                            MobileLocalNews.class.getSimpleName() + ".SHARED_PREFS_NAME";
                    final SharedPreferences oldGcmTokenPrefs =
                            context.getSharedPreferences(tokenKey, Context.MODE_PRIVATE);
                    final String gcmPushRegId =
                            oldGcmTokenPrefs.getString("AppSettings.GCM_PUSH_REG_ID", null);
                    if (gcmPushRegId != null) {
                        Timber.d("Discovered old push token %s", gcmPushRegId);
                        // This unsubscribe is not part of the returned observable, so building the
                        // module does not wait for it.
                        generalPushService
                                .unsubscribeFromGeneral(gcmPushRegId)
                                .subscribe(new Action1<GeneralSubscriptionResponse>() {
                                    @Override
                                    public void call(GeneralSubscriptionResponse generalSubscriptionResponse) {
                                        Timber.d("Unregister completed for old push token");
                                        Persistence.clearUnregisterOldGCMToken(prefs);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        Timber.d("Unregister failed for old push token");
                                        Persistence.clearUnregisterOldGCMToken(prefs);
                                    }
                                });
                    } else {
                        Timber.d("No old push token found");
                        Persistence.clearUnregisterOldGCMToken(prefs);
                    }
                }

                final String pushChannelRegHost =
                        settings.getSettingForKey("PUSH_CHANNEL_REGISTRATION_HOST").get();
                final ChannelPushService channelPushService =
                        new ChannelPushServiceImpl(network, pushChannelRegHost, appId);

                final String senderId = settings.getSettingForKey("ANDROID_PUSH_PROJECT_ID").get();
                // True when any subcategory of any category has type PUSH, and false when there
                // are no categories. It is computed once per subscription, so later content
                // changes are not reflected.
                final boolean appPushNotificationsEnabled =
                        FluentIterable.from(content.getCategories())
                                .transformAndConcat(Categories.TO_SUBCATS)
                                .anyMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.PUSH)));
                // Each token value emitted becomes a new PushModule that shares the same two
                // services and flags.
                return InstanceIdObservable
                        .create(context, senderId).map(
                                new Func1<Optional<String>, PushModule>() {
                                    @Override
                                    public PushModule call(final Optional<String> s) {
                                        return new PushModule(generalPushService, channelPushService,
                                                s, appPushNotificationsEnabled, overridePushSupport);
                                    }
                                });
            }
        });
    }

    public GeneralPushService getGeneralPushService() {
        return generalPushService;
    }

    public ChannelPushService getChannelPushService() {
        return channelPushService;
    }

    public Optional<String> getGcmPushToken() {
        return gcmPushToken;
    }

    public CompositeSubscription getBackgroundPushSub() {
        return backgroundPushSub;
    }

    public boolean doesDeviceSupportPush() {
        // Example: with the override absent and a token present the result is true; with
        // Optional.of(false) and a token present it is false.
        return overrideDeviceSupport.or(getGcmPushToken().isPresent());
    }

    public boolean doesAppSupportPush() {
        return isAppPushEnabled;
    }

    public void onNewAlert(final PushMessage message) {
        // Publishes to the named bus, where subscribers of getNotificationObservable receive it.
        notificationBus.send(message);
    }

    public Observable<PushMessage> getNotificationObservable() {
        return notificationBus.asObservable();
    }
}
