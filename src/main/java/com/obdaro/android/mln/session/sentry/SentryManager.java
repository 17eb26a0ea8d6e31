/*
 * Sets up Sentry once and then enriches every captured event. configureSentry creates the single
 * instance and registers it as the capture listener. It also registers it as the parse hook for
 * RxJava CompositeException, then initializes Sentry and installs the uncaught-exception handler
 * for the main thread. The constructor builds the tag map and release string a single time.
 * onEventCapture attaches these to each event, along with fingerprint, heap, session-log and
 * weather-channel extras where available. The session recorder is a separate static field that can
 * be set at any time, because it is read again on every capture.
 */
package com.obdaro.android.mln.session.sentry;

import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.sentry.Sentry;
import com.obdaro.sentry.data.SentryEvent;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.data.SentryExceptionValue;
import com.obdaro.sentry.data.SentryUser;
import com.obdaro.sentry.service.SentryExceptionFactory;
import com.obdaro.sentry.utils.InAppRegex;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import okhttp3.OkHttpClient;

import rx.exceptions.CompositeException;

/**
 * Configures Sentry capture hooks and attaches app tags and session info to captured events.
 */
public class SentryManager
        implements Sentry.OnCaptureListener, Sentry.ParseThrowableHook {
    /**
     * Created only by the first configureSentry call; while it is non-null, later calls do
     * nothing, so their config and client are ignored.
     */
    private static SentryManager INSTANCE = null;
    private final ImmutableMap<String, String> tags;
    private final String appVersion;
    /**
     * Optional; while it is null, captured events get no session-log extras.
     */
    private static DebugEventRecorder sessionRecorder = null;

    public static void setSessionLogger(DebugEventRecorder recorder) {
        sessionRecorder = recorder;
    }

    public static void configureSentry(Sentry.Config config, OkHttpClient network) {
        if (INSTANCE == null) {
            INSTANCE = new SentryManager();
            // Frames whose class names match the app's package prefix are marked in-app. The parse
            // hook routes CompositeException through parseThrowable instead of default parsing.
            config.inAppFilter(new InAppRegex("com.obdaro.*"))
                    .gson(DataUtils.gson())
                    .network(network)
                    .captureListener(INSTANCE)
                    .registerParseHook(CompositeException.class, INSTANCE);
            // The main thread is looked up first, and the crash handler is installed only after
            // Sentry.init has received the finished config.
            Thread mainThread = Looper.getMainLooper().getThread();
            Sentry.init(config);
            Sentry.installUncaughtExceptionHandler(mainThread);
        }
    }

    private SentryManager() {
        final String appId = MobileLocalNews.getAppId();
        final ImmutableMap.Builder<String, String> tagBuilder = ImmutableMap.builder();
        tagBuilder.put("AppId", "1479")
                  .put("AppName", "SampleNews")
                  .put("BuildDate", "November 28 2016")
                  .put("BuildNumber", Integer.toString(4908025))
                  .put("BuildFlavor", "noToolNoReveal")
                  .put("DeviceBrand", Build.BRAND)
                  .put("DeviceType", Build.DISPLAY)
                  .put("AndroidApi", Integer.toString(Build.VERSION.SDK_INT))
                  .put("AndroidRelease", Build.VERSION.RELEASE)
                  .put("MajorRelease", getMajorVersion());
        // When the running app id differs from the fixed AppId tag value, the real id is recorded
        // under its own tag.
        if (!"1479".equals(appId)) {
            tagBuilder.put("DebugAppId", appId);
        }
        tags = tagBuilder.build();
        appVersion = "v4.21.0.4";
    }

    @Override
    public SentryException parseThrowable(SentryExceptionFactory factory, Throwable throwable) {
        SentryException exception;
        if (throwable instanceof CompositeException) {
            final ImmutableList.Builder<SentryExceptionValue> valueBuilder = ImmutableList.builder();
            valueBuilder.add(factory.getValue(throwable));
            final CompositeException compositeException = (CompositeException) throwable;
            int topLevelCount = 0;
            for (Throwable topLevelThrowable : compositeException.getExceptions()) {
                final SentryExceptionValue causeValue = factory.getValue(
                        topLevelThrowable,
                        String.format("[%d]", topLevelCount)
                );
                valueBuilder.add(causeValue);
                topLevelCount++;
                // Only the causes of the top-level inner exceptions are expanded, via
                // factory.parseException.
                if (topLevelThrowable.getCause() != null) {
                    final SentryException parsedException = factory.parseException(
                            topLevelThrowable.getCause(),
                            false
                    );
                    valueBuilder.addAll(parsedException.getExceptionValues());
                }
            }
            exception = SentryException.ofValues(valueBuilder.build());
        } else {
            exception = factory.parseException(throwable);
        }
        return exception;
    }

    @Override
    public void onEventCapture(SentryEvent event) {
        // The user id is the device display build string, the same value as the DeviceType tag.
        event.tags(tags)
             .release(appVersion)
             .user(SentryUser.withId(Build.DISPLAY));
        final SentryException exception = event.getException();
        if (exception != null) {
            final List<String> fingerprints = exception.calculateFingerprint();
            // An empty fingerprint list leaves the event's fingerprint untouched.
            if (!fingerprints.isEmpty()) {
                event.fingerprint(fingerprints);
            }
            // Heap info is fetched for every exception event, but it is attached only when the
            // first value's type equals the simple name "OutOfMemoryError".
            final String heapInfo = DebugUtils.getHeapDebugInfo();
            if (!Strings.isNullOrEmpty(heapInfo)) {
                final List<SentryExceptionValue> values = exception.getExceptionValues();
                if (!values.isEmpty() && OutOfMemoryError.class.getSimpleName()
                                                               .equals(values.get(0)
                                                                             .getType())) {
                    event.addExtra("Heap Info", heapInfo);
                }
            }
        }

        if (sessionRecorder != null) {
            setSessionLogInfo(event);
        }

        // The weather module is read only once the app reports that loading is complete.
        if (MobileLocalNews.isLoadingComplete()) {
            setWxChannelInfo(event, MobileLocalNews.getWeatherModule());
        }
    }

    private void setSessionLogInfo(SentryEvent event) {
        // The recorder is told about the crash before its entries are read.
        sessionRecorder.onCrash();
        FluentIterable.from(sessionRecorder.getEntries())
                      .transform(SESSION_EVENT_AS_STRING)
                      .toList();
        final ImmutableList.Builder<String> activityBuilder = ImmutableList.builder();
        final ImmutableList.Builder<String> screenBuilder = ImmutableList.builder();
        final ImmutableList.Builder<String> eventBuilder = ImmutableList.builder();
        // Iterates a reversed snapshot, so each list runs newest first. For example, entries
        // resume A at t1 and pause A at t2 give Activity = ["[t2] A (pause)", "[t1] A (resume)"].
        for (DebugEventRecorder.EventEntry sessionRecord : Lists.reverse(ImmutableList.copyOf(sessionRecorder.getEntries()))) {
            final String message = String.format(
                    "[%s] %s",
                    sessionRecord.time,
                    sessionRecord.data
            );
            // Entry types not listed here are dropped from the extras.
            switch (sessionRecord.type) {
                case "onActivityResumed":
                    activityBuilder.add(message + " (resume)");
                    break;
                case "onActivityPaused":
                    activityBuilder.add(message + " (pause)");
                    break;
                case "screen":
                    screenBuilder.add(message);
                    break;
                case "event":
                    eventBuilder.add(message);
                    break;
            }
        }
        List<String> activityEvents = activityBuilder.build();
        // Each extra is added only when its list is non-empty, so unused categories never appear
        // on the event.
        if (activityEvents.size() > 0) {
            event.addExtra("Activity", activityEvents);
        }
        List<String> screenEvents = screenBuilder.build();
        if (screenEvents.size() > 0) {
            event.addExtra("Screen", screenEvents);
        }
        List<String> eventsList = eventBuilder.build();
        if (eventsList.size() > 0) {
            event.addExtra("Events", eventsList);
        }
    }

    private void setWxChannelInfo(SentryEvent event, WeatherModule module) {
        // The detected channel is the resolved location channel, falling back to the default
        // channel. The selected id is the user-activated channel id, falling back to the detected
        // channel's id.
        final CurrentWeatherState state = module.getState();
        final WeatherContentChannel detected = state.getResolvedLocationChannel()
                                                    .or(state.getDefaultChannel());
        final String selectedId = state.getUserActivatedChannelId()
                                       .or(detected.getChannelId());

        final ChannelManager<WeatherContentChannel> manager = module.getManager();
        // Each managed channel becomes one line that combines its own push flag with the user push
        // flag from the manager's per-channel config. For example: "Home (42) channelPush true,
        // userPush false".
        final List<String> userChannels = FluentIterable.from(manager.getAllChannels())
                                                        .transform(new Function<WeatherContentChannel, String>() {
                                                            @Nullable
                                                            @Override
                                                            public String apply(@Nullable WeatherContentChannel input) {
                                                                // Null channels map to null here and are removed by
                                                                // the filter below.
                                                                String result = null;
                                                                if (input != null) {
                                                                    result = String.format("%s (%s) channelPush %b, userPush %b", input.getName(), input.getChannelId(), input.isPushEnabled(), manager.getConfig(input.getChannelId())
                                                                                                                                                                                       .isUserPush());
                                                                }
                                                                return result;
                                                            }
                                                        })
                                                        .filter(new Predicate<String>() {
                                                            @Override
                                                            public boolean apply(@Nullable String input) {
                                                                return !Strings.isNullOrEmpty(input);
                                                            }
                                                        })
                                                        .toList();
        // These two extras are always added; UserChannels is added only when at least one channel
        // line survived.
        event.addExtra("SelectedChannelId", selectedId);
        event.addExtra("DetectedChannel", detected.toString());
        if (!userChannels.isEmpty()) {
            event.addExtra("UserChannels", userChannels);
        }
    }

    private static final Function<DebugEventRecorder.EventEntry, String> SESSION_EVENT_AS_STRING = new Function<DebugEventRecorder.EventEntry, String>() {
        private static final String LOGFORMAT = "[%s] %s: %s";

        @Nullable
        @Override
        public String apply(@Nullable DebugEventRecorder.EventEntry input) {
            String result = "null";
            if (input != null) {
                result = String.format(LOGFORMAT,
                        input.time,
                        input.type,
                        input.data);
            }
            return result;
        }
    };

    private String getMajorVersion() {
        final List<String> versionSplit = ImmutableList.copyOf("v4.21.0.4".split("\\."));
        final int length = Math.min(3, versionSplit.size());
        return Joiner.on(".").join(versionSplit.subList(0, length));
    }
}
