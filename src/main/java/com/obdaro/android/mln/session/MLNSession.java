/*
 * Keeps one process-wide analytics session. buildInstance reads remote settings to decide which
 * event recorders and which paywall variant to attach, and the two static accessors cache the
 * result in sInstance under sCreationLock. Session timing lives in a SessionInfo that is either
 * reloaded from disk or newly created, and its end time moves forward on start, end and every
 * recorded event. Activity callbacks arrive through a static lifecycle listener and are passed to
 * every recorder in list order, and each pause queues a background write of the SessionInfo as
 * JSON. Counts such as articles viewed are read from the counting recorder that the constructor
 * installs first.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugUtils;
import com.obdaro.android.mln.session.adobe.analytics.AdobeAnalyticsRecorder;
import com.obdaro.android.mln.session.adobe.analytics.AdobeSettingConfig;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.doapp.analytics.CounterRecorder;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsRecorder;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastAnalyticsRecorder;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallService;
import com.obdaro.sentry.Sentry;
import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import timber.log.Timber;

/**
 * Represents and stores a user's session in the application.
 */
public class MLNSession implements MLNMetricCounter, ReadableSessionInfo, AdMetricCounter {
  /**
   * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000. recordActivityCreated passes it to
   * isExpired, so a gap of more than 600000 ms since the last end-time update counts as expired.
   */
  public static final long APP_TIMEOUT_LENGTH = 1000 * 60 * 10; // ten minutes
  /**
   * Shared by every instance. startLifecycleListener creates it at most once and
   * endLifecycleListener clears it, both under sCreationLock.
   */
  private static MLNSessionLifecycleListener sLifecycleListener;
  /**
   * Guards sInstance, sLifecycleListener and instance building. Java monitors are reentrant, so
   * getExistingInstance can call buildInstance while already holding this lock.
   */
  private static final Object sCreationLock = new Object();
  /**
   * Set by recordNextLaunchReason and cleared only once a launch reason has actually been
   * recorded. Because it is static, the flag survives replacement of sInstance.
   */
  private static AtomicBoolean shouldRecordNextLaunch = new AtomicBoolean(false);
  //Single Instance Members
  private static MLNSession sInstance; //Should always be the same for the lifecycle of the process

  //Instance Members
  private final String appName;
  private final String appVersion;
  private Paywall mPaywall;
  private boolean mDebugMode = false;
  private MLNEventFactory mEventFactory = null;
  private Clock mClock;
  private SessionInfo mInfo;
  /**
   * A CopyOnWriteArrayList lets recorders be added or removed while a loop over them runs. Each
   * loop sees the list as it was when its iteration began.
   */
  private List<EventRecorder> mRecorders;
  private CounterRecorder mCountingRecorder;

  /**
   * A null clock falls back to the system clock. The counting recorder is added first, so it sees
   * each callback and event before any recorder attached later.
   */
  private MLNSession(Context noNullContext, Clock clock, SessionInfo info) { //No One else is allowed to construct
    mClock = clock == null ? SystemClock.getInstance() : clock;
    mInfo = info;
    //TODO build some way to configure this at build time. Currently config is runtime
    mRecorders = new CopyOnWriteArrayList<>();
    //Maintains state for quickly accessing information
    mCountingRecorder = new CounterRecorder();
    mRecorders.add(mCountingRecorder);
    appName = "NWCN";
    appVersion = "v4.21.0.4";
    mEventFactory = new MLNEventFactory(this);
  }

  /**
   * Builds a fully wired session but neither stores it in sInstance nor starts it; callers do
   * that. With reuseExisting true and a saved session available, that SessionInfo is kept.
   * Otherwise a new one is created, and the saved one, if any, is passed along to it.
   */
  private static MLNSession buildInstance(Context context, boolean reuseExisting) {
    synchronized (sCreationLock) {
      MLNSession instance;
      // The cast requires the application object to be MobileLocalNews; any other application
      // class throws ClassCastException here.
      MobileLocalNews instanceAsApplication = (MobileLocalNews) context.getApplicationContext();
      Clock clock = SystemClock.getInstance(); //TODO add a way to set this FOR TESTING via getInstance call
      SettingRetriever settings = MobileLocalNews.getSettingRetriever();
      SessionInfo mostRecentSession =
          SessionInfo.getExistingMostRecentSession(context, DataUtils.gson()); //TODO pass in BuildConfig.Version Code
      SessionInfo info = mostRecentSession == null || !reuseExisting
          ? SessionInfo.getNewSessionInfo(context, clock, mostRecentSession)
          : mostRecentSession; //TODO If debug mode build something to track the closing session update
      instance = new MLNSession(instanceAsApplication, clock, info);

      // The debug recorder is attached before any optional recorder and is also handed to
      // SentryManager as its session logger.
      final DebugEventRecorder debugRecorder = new DebugEventRecorder(clock);
      instance.addRecorder(debugRecorder);
      SentryManager.setSessionLogger(debugRecorder);

      // Each optional recorder is attached only when its setting is non-null and non-empty. orNull
      // turns a missing key into null, which takes the disabling branch.
      final String adminGaTrackerId =
          settings.getSettingForKey("GOOGLE_ANALYTICS_NATIVE_ADMIN")
              .orNull();
      if (!Strings.isNullOrEmpty(adminGaTrackerId)) {
        Timber.d("Enabling Admin Google Analytics");
        // The second argument marks this as the admin-level tracker; the partner tracker below
        // passes false.
        final Optional<EventRecorder> oRecorder = createGoogleAnalyticsRecorder(adminGaTrackerId, true);
        if (oRecorder.isPresent()) {
          Timber.d("Attaching Admin Google Analytics");
          instance.addRecorder(oRecorder.get());
        } else {
          Timber.d("Failed loading extension for Google Analytics");
        }
      } else {
        Timber.d("Disabling Admin Google Analytics");
      }

      final String partnerGaTrackerId =
          settings.getSettingForKey("GOOGLE_ANALYTICS_NATIVE_PARTNER")
              .orNull();
      if (!Strings.isNullOrEmpty(partnerGaTrackerId)) {
        Timber.d("Enabling Partner Google Analytics");
        final Optional<EventRecorder> oRecorder = createGoogleAnalyticsRecorder(partnerGaTrackerId, false);
        if (oRecorder.isPresent()) {
          Timber.d("Attaching Partner Google Analytics");
          instance.addRecorder(oRecorder.get());
        } else {
          Timber.d("Failed loading extension for Google Analytics");
        }
      } else {
        Timber.d("Disabling Partner Google Analytics");
      }

      final String comScoreClientId = settings.getSettingForKey("COMSCORE_CLIENT_ID")
          .orNull();
      final String comScorePubSecret = settings.getSettingForKey("COMSCORE_PUB_SEC")
          .orNull();
      // Both the client id and the secret must be present. If either is missing or empty, no
      // recorder is added.
      if (!Strings.isNullOrEmpty(comScoreClientId) && !Strings.isNullOrEmpty(comScorePubSecret)) {
        final Optional<EventRecorder> oRecorder = createComscoreRecorder(comScoreClientId, comScorePubSecret);
        if (oRecorder.isPresent()) {
          instance.addRecorder(oRecorder.get());
          Timber.d("Attaching ComScore Analytics");
        } else {
          Timber.d("Failed loading extension for ComScore Analytics");
        }
      } else {
        Timber.d("Disabling ComScore Analytics");
      }

      final String adobeConfigJson = settings.getSettingForKey("ADOBE_METRICS_CONFIG")
          .orNull();
      if (!Strings.isNullOrEmpty(adobeConfigJson)) {
        // The setting is a JSON object parsed with Gson. A null result or isEnabled returning
        // false skips Adobe entirely.
        final AdobeSettingConfig adobeSetting =
            DataUtils.gson().fromJson(adobeConfigJson, AdobeSettingConfig.class);
        if (adobeSetting != null && adobeSetting.isEnabled()) {
          Timber.d("Adobe Analytics setting enable : true");
          // Even when Adobe is enabled, the recorder is added only if the asset
          // ADBMobileConfig.json opens and its text is neither empty nor the literal DISABLED. Any
          // exception while opening or reading the asset just leaves the recorder off.
          try {
            final InputStream jsonInputStream = context.getAssets()
                .open("ADBMobileConfig.json");
            String jsonString = IOUtils.toString(jsonInputStream);
            if (!Strings.isNullOrEmpty(jsonString) && !"DISABLED".equals(jsonString)) {
              Timber.d("Found Adobe Analytics config json");
              instance.addRecorder(createAdobeRecorder().get());
            } else {
              Timber.d("Found empty or \"DISABLED\" Adobe Analytics config json");
            }
          } catch (Exception ex) {
            Timber.d("Could not access assets to find Adobe Analytics config json");
          }
        } else {
          Timber.d("Adobe Analytics setting enable : false");
        }
      } else {
        Timber.d("Adobe Analytics setting not present, assuming false");
      }

      final String quantRecorderId = settings.getSettingForKey("QUANTCAST_ID").orNull();
      // createQuantcastRecorder returns absent both for a missing id and for unavailable Play
      // services, so the failure log below covers either case.
      final Optional<EventRecorder> oQuantcastRecorder = createQuantcastRecorder(context, quantRecorderId);
      if (oQuantcastRecorder.isPresent()) {
        Timber.d("Attaching Partner Quantcast Analytics");
        instance.addRecorder(oQuantcastRecorder.get());
      } else {
        Timber.d("Failed loading extension for Quantcast Analytics");
      }

      // Keeps only letters, digits and whitespace, then turns each whitespace character into an
      // underscore. For example, "My App!" would become "My_App", giving a directory named
      // My_App-paywall under the files dir.
      String cleanName = "NWCN";
      cleanName = CharMatcher.javaLetterOrDigit().or(CharMatcher.whitespace()).retainFrom(cleanName);
      cleanName = CharMatcher.whitespace().replaceFrom(cleanName, '_');
      File paywallStorage = new File(context.getFilesDir(), cleanName + "-paywall");
      if (!paywallStorage.exists()) {
        // Paywall storage must be a directory
        paywallStorage.mkdirs();
      }
      // The local override wins over remote settings: OFF yields a disabled service, DEBUG a debug
      // service, and any other value builds the real service from PAYWALL_CONFIG_OBJECT.
      final AdvancedSettingsFragment.PaywallOverride override =
          AdvancedSettingsFragment.getPaywallOverride(MobileLocalNews.getSharedPreferences(context));

      if (override.equals(AdvancedSettingsFragment.PaywallOverride.OFF)) {
        instance.mPaywall = PaywallService.createDisabledService(paywallStorage);
      } else {
        if (override.equals(AdvancedSettingsFragment.PaywallOverride.DEBUG)) {
          instance.mPaywall = PaywallService.createDebugService(paywallStorage);
        } else {
          String config =
              settings.getSettingForKey("PAYWALL_CONFIG_OBJECT").orNull();
          OkHttpClient okClient = instanceAsApplication.buildHttpClient().build();
          try {
            // The real service is wrapped in FailSafePaywall. If construction throws, test builds
            // rethrow and other builds fall back to a disabled service, so every non-throwing
            // branch assigns mPaywall before the status log below reads it.
            PaywallService paywall = new PaywallService(config, paywallStorage, okClient);
            instance.mPaywall = new FailSafePaywall(paywall);
          } catch (Exception ex) {
            if (BuildConfig.TEST_MODE) {
              //Surface the failure when testing.
              throw ex;
            }
            Timber.e(ex, "Failed to construct paywall, using disabled ");
            instance.mPaywall = PaywallService.createDisabledService(paywallStorage);
          }
        }
      }

      Timber.d("PAYWALL Enabled: " + instance.mPaywall.getStatus().isPaywallEnabled());

      // In test builds, every session runs in debug mode.
      if (BuildConfig.TEST_MODE) {
        instance.setDebugMode(true);
      }

      return instance;
    }
  }

  /**
   * Creates a new event recorder, or returns absent on failure.
   */
  private static Optional<EventRecorder> createQuantcastRecorder(Context context, @Nullable String quantcastId) {
    // Gives a recorder only when the id is non-empty and Play services reports SUCCESS; any other
    // availability result yields absent.
    EventRecorder result;
    int playServiceState = GoogleApiAvailability.getInstance()
                                                .isGooglePlayServicesAvailable(context);
    if (!Strings.isNullOrEmpty(quantcastId) && playServiceState == ConnectionResult.SUCCESS) {
      result = new QuantcastAnalyticsRecorder(quantcastId);
    } else {
      return Optional.absent();
    }
    return Optional.of(result);
  }

  /**
   * Always returns a present Optional, which is why the Adobe branch in buildInstance can call
   * get() without checking.
   */
  private static Optional<EventRecorder> createAdobeRecorder() {
    EventRecorder result;
    result = new AdobeAnalyticsRecorder();
    return Optional.of(result);
  }

  /**
   * Always present; the caller still checks isPresent before attaching.
   */
  private static Optional<EventRecorder> createComscoreRecorder(String comScoreClientId, String comScorePubSecret) {
    EventRecorder result;
    result = new ComscoreEventRecorder(comScoreClientId, comScorePubSecret);
    return Optional.of(result);
  }

  /**
   * Always present; adminLevel is passed straight to the recorder.
   */
  private static Optional<EventRecorder> createGoogleAnalyticsRecorder(String adminGaTrackerId, boolean adminLevel) {
    EventRecorder result;
    result = new GoogleAnalyticsRecorder(adminGaTrackerId, adminLevel);
    return Optional.of(result);
  }

  /**
   * Chooses between a DSN that sends events and a store-only setup, and configures nothing when
   * neither applies. Test builds outside the app whose id is "1479" only store events. Other
   * builds read SENTRY_V2_DSN from settings.
   */
  public static void configureSentry(Context context, OkHttpClient network) {
    String sentryDsn = null;
    boolean storeOnly = false;
    final String sentryV2DebugDsn = "";
    if (!Strings.isNullOrEmpty(sentryV2DebugDsn)) {
      Timber.i("Setting APP DSN to Debug override");
      sentryDsn = sentryV2DebugDsn;
    } else if (BuildConfig.TEST_MODE && !"1479".equals(
        MobileLocalNews.getAppId())) { //TODO Build some cleaner solution for this
      Timber.i("In test mode but not in the test app so we will only store events");
      storeOnly = true;
    } else {
      Timber.i("Using DSN From settings");
      sentryDsn =
          MobileLocalNews.getSettingRetriever()
              .getSettingForKey("SENTRY_V2_DSN")
              .orNull();
    }

    File cacheRoot = CacheUtils.getCacheDir(context, "sentry");
    Sentry.Config sentryConfig = null;

    // A non-empty DSN takes precedence over storeOnly. If the setting is missing outside test
    // mode, sentryConfig stays null and neither DebugUtils nor SentryManager is initialised.
    if (!Strings.isNullOrEmpty(sentryDsn)) {
      Timber.d("Creating Sentry.Config with DSN");
      sentryConfig = Sentry.Config.create(sentryDsn, cacheRoot);
    } else if (storeOnly) {
      Timber.d("Creating Sentry.Config but setting it to only store events and not send them in");
      sentryConfig = Sentry.Config.createStoreOnly(cacheRoot);
    }
    if (sentryConfig != null) {
      DebugUtils.init(context);
      SentryManager.configureSentry(sentryConfig, network);
    }
  }

  /**
   * Arms a one-shot flag, so the next recordActivityCreated in a live session records an app-open
   * event from the activity's launch reason.
   */
  public static void recordNextLaunchReason() {
    shouldRecordNextLaunch.set(true);
  }

  /**
   * On the first call, restores a session, reusing the saved one when present. Recorders get
   * attach rather than startSession, so no new-session start is reported, and the end time stays
   * as loaded.
   */
  public static MLNSession getExistingInstance(Context hopefullyCurrentContext) {
    synchronized (sCreationLock) {
      if (sInstance == null) {
        sInstance = buildInstance(hopefullyCurrentContext, true);
        sInstance.attachToContext(hopefullyCurrentContext);
        Timber.d("Existing Instance: Restored session instance %s", sInstance.getSessionId());
      } else {
        Timber.d("Existing Instance: Using cached session instance %s", sInstance.getSessionId());
      }
      return sInstance;
    }
  }

  /**
   * Replaces any cached instance with one built on new SessionInfo and starts it. The previous
   * instance is not ended here. Since startLifecycleListener only creates a listener when none
   * exists, the existing listener keeps serving and now resolves to the new instance.
   */
  public static MLNSession getNewInstance(Context highlyLikelyCurrentContext) {
    synchronized (sCreationLock) {
      sInstance = buildInstance(highlyLikelyCurrentContext, false);
      Timber.d("New Instance: Created all new instance %s", sInstance.getSessionId());
      sInstance.start(highlyLikelyCurrentContext);
      return sInstance;
    }
  }

  /**
   * A recorder added after start does not get startSession retroactively; it only sees later
   * callbacks and events.
   */
  public void addRecorder(EventRecorder recorder) {
    mRecorders.add(recorder);
  }

  /**
   * Registers the lifecycle listener if needed, moves the session end time to now, then calls
   * startSession on each recorder in insertion order.
   */
  public void start(@NonNull Context startContext) {
    startLifecycleListener(startContext);
    mInfo.updateEndTime(mClock);
    if (!mRecorders.isEmpty()) {
      for (EventRecorder recorder : mRecorders) {
        recorder.startSession(startContext,
            appName, appVersion,
            this);
      }
    }
  }

  /**
   * Used for restored sessions: recorders get attach instead of startSession, and the end time is
   * not touched.
   */
  public void attachToContext(@NonNull Context reattachContext) {
    startLifecycleListener(reattachContext);
    if (!mRecorders.isEmpty()) {
      for (EventRecorder recorder : mRecorders) {
        recorder.attach(reattachContext, appName, appVersion);
      }
    }
  }

  /**
   * Unregisters the shared listener first, so no further activity callbacks reach a session, then
   * stamps the end time and tells each recorder the session ended. Nothing is persisted here; only
   * recordActivityPaused queues a write.
   */
  public void end(@NonNull Context endContext) {
    endLifecycleListener(endContext);
    mInfo.updateEndTime(mClock);
    if (!mRecorders.isEmpty()) {
      for (EventRecorder recorder : mRecorders) {
        recorder.endSession(endContext,
            this);
      }
    }
  }

  /**
   * The listener's constructor registers itself with the Application, so creating it is what
   * subscribes it.
   */
  private void startLifecycleListener(Context context) {
    synchronized (sCreationLock) {
      if (sLifecycleListener == null) {
        sLifecycleListener =
            new MLNSessionLifecycleListener(MobileLocalNews.getInstance(context));
      }
    }
  }

  /**
   * Unregisters from the same application and clears the field, so a later start can register a
   * new listener.
   */
  private void endLifecycleListener(Context context) {
    synchronized (sCreationLock) {
      if (sLifecycleListener != null) {
        sLifecycleListener.removeCallbacks(MobileLocalNews
            .getInstance(context)); //TODO check for leaks
        sLifecycleListener = null;
      }
    }
  }

  /**
   * Counts come from the counting recorder, while dates, duration, ids and location below delegate
   * to SessionInfo.
   */
  @Override public int getArticlesViewed() {
    return mCountingRecorder.getArticlesViewed();
  }

  @Override public int getBannerAdRotations() {
    return mCountingRecorder.getBannerAdRotations();
  }

  @Override public int getCategoriesVisited() {
    return mCountingRecorder.getCategoriesVisited();
  }

  public Clock getClock() {
    return mClock;
  }

  /**
   * isExpired and the end-time updates use whichever clock is set at the time they run.
   */
  void setClock(Clock clock) {
    mClock = clock;
  }

  @Override public Duration getDuration() {
    return mInfo.getDuration();
  }

  @Override public DateTime getEndDate() {
    return mInfo.getEndDate();
  }

  public MLNEventFactory getEventFactory() {
    return mEventFactory;
  }

  @Override public SessionInfo getLastSession() {
    return mInfo.getLastSession();
  }

  @Override public double getLatitude() {
    return mInfo.getLatitude();
  }

  @Override public double getLongitude() {
    return mInfo.getLongitude();
  }

  @Override public String getSessionId() {
    return mInfo.getSessionId();
  }

  @Override public DateTime getStartDate() {
    return mInfo.getStartDate();
  }

  @Override public int getSubcategoriesVisited() {
    return mCountingRecorder.getSubcategoriesVisited();
  }

  public boolean inDebugMode() {
    return mDebugMode;
  }

  @Override public boolean isClosed() {
    return mInfo.isClosed();
  }

  /**
   * Measures from the stored end date, which start, end and recordEvent move forward, to now.
   * Example: with an end date of 12:00:00 and now 12:10:01, away is 601000 ms, which exceeds
   * 600000, so the result is true. A gap of exactly 600000 ms is not expired.
   */
  public boolean isExpired(long timeoutInMillis) {
    DateTime now = mClock.now();
    DateTime paused = mInfo.getEndDate();
    org.joda.time.Duration away = new org.joda.time.Duration(paused, now);
    return away.getMillis() > timeoutInMillis;
  }

  /**
   * Persists on the app executor; when the executor is null or shut down, the write is silently
   * skipped. The persister holds the live SessionInfo, so it writes the state as of when the task
   * runs, not when it was queued.
   */
  public void queueStore(Context responsibleContext) {
    ExecutorService execServ = MobileLocalNews.getExecutorService();
    if (execServ != null && !execServ.isShutdown()) {
      Runnable runnable = new SessionPersister(responsibleContext, DataUtils.gson(), mInfo);
      execServ.submit(runnable);
    }
  }

  public void recordActivityCreated(Activity activity) {
    // Not into an expired session: the event would renew it before ExpirableActivity sees it is expired.
    // The reloaded app's session records the launch when the activity comes back.
    boolean shouldRecordLaunch = shouldRecordNextLaunch.get() && !isExpired(APP_TIMEOUT_LENGTH);
    if (shouldRecordLaunch) {
      Intent intent = activity.getIntent();
      String reason = RouterActivity.getLaunchReason(intent);
      // With no reason in the intent, the flag stays set, so a later created activity gets another
      // chance to record it.
      if (!Strings.isNullOrEmpty(reason)) {
        Event openAppEvent = new MLNEventFactory(this).createPushAppOpenEvent(reason);
        recordEvent(openAppEvent);
        shouldRecordNextLaunch.set(false);
      }
    }
    if (!mRecorders.isEmpty()) {
      for (EventRecorder rec : mRecorders) {
        rec.onActivityCreated(activity);
      }
    }
  }

  /**
   * The remaining activity callbacks just forward to each recorder in list order; only pause does
   * extra work.
   */
  public void recordActivityDestroyed(Activity activity) {
    if (!mRecorders.isEmpty()) {
      for (EventRecorder rec : mRecorders) {
        rec.onActivityDestroyed(activity);
      }
    }
  }

  public void recordActivityPaused(Activity activity) {
    if (!mRecorders.isEmpty()) {
      for (EventRecorder rec : mRecorders) {
        rec.onActivityPaused(activity);
      }
    }
    // Each pause queues a JSON write of the session, which is the copy that getExistingInstance
    // can later reload.
    queueStore(activity); //TODO MAINTAIN STATUS that this happened
  }

  public void recordActivityResumed(Activity activity) {
    if (!mRecorders.isEmpty()) {
      for (EventRecorder rec : mRecorders) {
        rec.onActivityResumed(activity);
      }
    }
    //TODO mark if this is an expiration
  }

  public void recordActivityStarted(Activity activity) {
    if (!mRecorders.isEmpty()) {
      for (EventRecorder rec : mRecorders) {
        rec.onActivityStarted(activity);
      }
    }
  }

  public void recordActivityStopped(Activity activity) {
    if (!mRecorders.isEmpty()) {
      for (EventRecorder rec : mRecorders) {
        rec.onActivityStopped(activity);
      }
    }
  }

  //Passes the event to every attached recorder
  public void recordEvent(Event e) {
    // Every event moves the end time to now, which is what keeps isExpired false while the user is
    // active.
    mInfo.updateEndTime(mClock);
    if (!mRecorders.isEmpty()) {
      for (EventRecorder rec : mRecorders) {
        rec.onEvent(e);
      }
    }
  }

  /**
   * List.remove matches by equals; removing a recorder that was never added changes nothing.
   */
  public void removeRecorder(EventRecorder recorder) {
    mRecorders.remove(recorder);
  }

  public void setDebugMode(boolean on) {
    mDebugMode = on;
  }

  public Paywall getPaywall() {
    return mPaywall;
  }

  /**
   * Runs on the executor and writes the SessionInfo as JSON to the file that SessionInfo names.
   * The context is reduced to the application context and held weakly. If that context or the Gson
   * instance has been collected, the task does nothing.
   */
  private static class SessionPersister implements Runnable {

    private WeakReference<Context> wContext;
    private WeakReference<Gson> wGson;
    private SessionInfo mInfo;

    public SessionPersister(Context context, Gson gson, SessionInfo sessionInfo) {
      wContext = new WeakReference<Context>(context.getApplicationContext());
      wGson = new WeakReference<Gson>(gson);
      mInfo = sessionInfo;
    }

    @Override
    public void run() {
      Context context = wContext.get();
      Gson gson = wGson.get();
      if (context != null && gson != null && mInfo != null) {
        File sessionFile = mInfo.getSessionInfoFile(context);
        // Creates the parent directories and an empty file when missing. A failure is only logged,
        // and the write below is still attempted.
        if (!sessionFile.exists()) {
          try {
            File sessionDirectory = sessionFile.getParentFile();
            if (!sessionDirectory.exists()) {
              sessionDirectory.mkdirs();
            }
            sessionFile.createNewFile();
          } catch (IOException e) {
            Timber.d(e, "Could not create session file!");
          }
        }

        FileOutputStream outputStream = null;
        try {
          // Opening the stream this way truncates earlier content, so the file holds only the
          // latest JSON snapshot. Any IO error is printed and the task ends.
          outputStream = new FileOutputStream(sessionFile);
          String content = gson.toJson(mInfo);
          OutputStreamWriter writer = new OutputStreamWriter(outputStream);
          writer.write(content);
          writer.flush();
          writer.close();
          outputStream.flush();
          outputStream.close();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
