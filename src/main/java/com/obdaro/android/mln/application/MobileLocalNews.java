/*
 * Application subclass that builds process-wide services in onCreate and exposes them, along with
 * the chosen app id, device details and loaded content, through static fields and getters.
 * onCreate runs setApplicationProperties, startJodaTime and startServices in that order.
 * startServices creates one OkHttp client that Picasso, OkHttpNetworkClient, buildHttpClient and
 * the Sentry setup all reuse. Content loading follows its own sequence: setAppId clears the
 * previous content, updateAppSettings builds a ContentWarden on the io scheduler, setAppContent
 * stores it, and setLoadingComplete marks the end. The content, settings, weather, push and ad
 * getters throw NullPointerException when read before their setter has run.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.webkit.WebView;

import com.obdaro.android.common.FastDateTimeZoneProvider;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.utility.Categories;
import com.obdaro.mlndata.network.CategoryConverter;
import com.obdaro.mlndata.network.MlnContentSource;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import debug.stetho.StethoHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class MobileLocalNews extends MultiDexApplication {
    public static final String TAG = MobileLocalNews.class.getSimpleName();
    public static final String SHARED_PREFS_NAME = TAG + ".shared-preferences";

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, the size limit handed to the OkHttp disk cache in
     * startServices.
     */
    private static final int CACHE_SIZE_20MB = 20 * 1024 * 1024;
    private static final String PREF_SAVED_APP_ID = TAG + ".SAVED_APP_ID";
    /**
     * Static, so it keeps its value for the life of the process; only setLoadingComplete sets it
     * to true and only setAppId resets it to false.
     */
    private static boolean loadingComplete = false;
    private static Clock clock;
    private static String appId;
    private static String osVersion;
    private static String phoneModel;
    private static Location detectedLocation;
    private static ArticleTemplate articleTemplate;
    // Will be initialized by setAppContent
    private static ContentRetriever content;
    /**
     * Holds the same ContentWarden object as content once setAppContent runs; unlike content, it
     * is not cleared by setAppId.
     */
    private static SettingRetriever settings;
    private static OkNetwork networkService;
    private static ListeningExecutorService executorService;
    /**
     * Created at the start of onCreate; addBackgroundSub called before that would hit a null
     * field.
     */
    private static CompositeSubscription backgroundSubscriptions;
    private static WeatherModule weatherModule;
    private static PushModule pushModule;
    private static AdModule adModule;
    /**
     * Mirrors the last value passed to setWebviewDebugEnable, forced to false on releases before
     * KitKat where the WebView call does not exist.
     */
    private boolean webViewDebugEnabled;
    private Subscription jodaInitSub;
    private OkHttpClient httpClient;

    public static String getAppId() {
        return appId;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getPhoneModel() {
        return phoneModel;
    }

    public static Location getDetectedLocation() {
        return detectedLocation;
    }

    public static ArticleTemplate getArticleTemplate() {
        return articleTemplate;
    }

    /**
     * Every caller gets the same private file under SHARED_PREFS_NAME, which also holds the saved
     * app id and the tester proxy settings read by getProxy.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        Preconditions.checkNotNull(context
                , "Cannot fetch shared preferences from a null context");
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Clock getClock() {
        return clock;
    }

    public static ListeningExecutorService getExecutorService() {
        return executorService;
    }

    public static void addBackgroundSub(Subscription sub) {
        backgroundSubscriptions.add(sub);
    }

    public static OkNetwork getNetworkService() {
        return networkService;
    }

    /**
     * Returns a builder derived from the shared client, so clients built from it share its
     * connection pool, cache and interceptors, including the backend rewrite; httpClient stays
     * null until startServices has run.
     */
    public OkHttpClient.Builder buildHttpClient() {
        return httpClient.newBuilder();
    }

    /**
     * Throws NullPointerException with this message after setAppId has cleared content and before
     * setAppContent stores a new warden.
     */
    public static ContentRetriever getContentRetriever() {
        return Preconditions
                .checkNotNull(content, "Content was accessed before being set");
    }

    public static SettingRetriever getSettingRetriever() {
        return Preconditions
                .checkNotNull(settings, "Settings were accessed before being set");
    }

    public static WeatherModule getWeatherModule() {
        return Preconditions.checkNotNull(weatherModule, "Weather module accessed before " +
                "being set");
    }

    public static boolean isLoadingComplete() {
        return loadingComplete;
    }

    public static PushModule getPushModule() {
        return Preconditions.checkNotNull(
                pushModule, "Push module accessed before being set");
    }

    public static AdModule getAdModule() {
        return Preconditions.checkNotNull(
                adModule, "Ad module accessed before being set");
    }

    /**
     * Casts the application context, so it works from any Context in this process and throws
     * ClassCastException if the manifest's application class is a different one.
     */
    public static MobileLocalNews getInstance(Context context) {
        return (MobileLocalNews) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Timber drops log calls until a tree is planted, so without TEST_MODE the Timber calls in
        // this class produce no output.
        if (BuildConfig.TEST_MODE) {
            Timber.plant(new Timber.DebugTree());
        }

        // Must exist before anything calls addBackgroundSub.
        backgroundSubscriptions = new CompositeSubscription();
        setApplicationProperties();
        startJodaTime();
        startServices();
        // WebView content debugging starts switched off; a later call to setWebviewDebugEnable can
        // turn it on.
        setWebviewDebugEnable(false);

        Timber.i("****************************************************************");
        Timber.i("Starting Northfield Mobile App");
        Timber.i("(AppID: %s, AppName: %s, Version: %s)", "1479", "NWCN", "v4.21.0.4");
        Timber.i("****************************************************************");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Can't guarantee onTerminate will be called but may as well sever the reference
        if (jodaInitSub != null) {
            jodaInitSub.unsubscribe();
        }
        jodaInitSub = null;
    }

    /**
     * Clears content and loadingComplete so getContentRetriever throws until a new warden is set.
     * The id is written to preferences only when it differs from the saved one, and
     * setApplicationProperties reads it back on the next launch.
     */
    public void setAppId(String appId) {
        content = null;
        loadingComplete = false;
        // Store off the app id so we'll default back to it next time we open
        if (!Objects.equal(appId, getSavedAppId().orNull())) {
            getSharedPreferences(this)
                    .edit()
                    .putString(PREF_SAVED_APP_ID, appId)
                    .apply();
        }
        MobileLocalNews.appId = appId;
    }

    /**
     * Absent when setAppId has never stored an id.
     */
    public Optional<String> getSavedAppId() {
        SharedPreferences prefs = getSharedPreferences(this);
        String savedAppId = prefs.getString(PREF_SAVED_APP_ID, null);
        return Optional.fromNullable(savedAppId);
    }

    /**
     * The app id, hidden-content flag and Play services state are all read on the calling thread
     * when this method runs, not at subscription, so setAppId must be called first. Subscribing
     * runs createWarden on the io scheduler; a built warden is emitted and followed by completion,
     * and an exception thrown while building it is passed to onError.
     */
    public Observable<ContentWarden> updateAppSettings() {
        final OkNetwork network = getNetworkService();
        final String appId = getAppId();
        final boolean showHidden = AdvancedSettingsFragment.shouldShowHiddenContent(getSharedPreferences(this));
        // createWarden filters out radar categories unless this equals ConnectionResult.SUCCESS.
        final int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        final boolean googlePlayAvailable = available == ConnectionResult.SUCCESS;

        // Observable.create runs this body once per subscription, so each subscriber triggers its
        // own network load.
        return Observable.create(new Observable.OnSubscribe<ContentWarden>() {
            @Override
            public void call(Subscriber<? super ContentWarden> sub) {
                ContentWarden warden = null;
                Exception ex = null;
                try {
                    warden = createWarden(network, appId, showHidden, googlePlayAvailable);
                } catch (Exception e) {
                    ex = e;
                }
                if (warden != null) {
                    sub.onNext(warden);
                    sub.onCompleted();
                } else {
                    sub.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The same warden serves as both ContentRetriever and SettingRetriever. Sentry is configured
     * on every call, after the content is stored, using the shared httpClient.
     */
    public void setAppContent(ContentWarden warden) {
        Timber.i("Setting App Content from LoadingActivity");
        content = warden;
        settings = warden;
        startExceptionLogging();
    }

    public void setDetectedLocation(Location newLocation) {
        detectedLocation = newLocation;
    }

    public void setArticleTemplate(ArticleTemplate newTemplate) {
        articleTemplate = newTemplate;
    }

    public void setLoadingComplete() {
        loadingComplete = true;
    }

    /**
     * checkNotNull returns its argument, so the field is assigned only for a non-null module; a
     * null throws NullPointerException and leaves the previous module in place.
     */
    public void setWeatherModule(WeatherModule module) {
        weatherModule = Preconditions.checkNotNull(
                module,
                "Major issue, cannot set weather module to null!"
        );
    }

    public void setPushModule(PushModule module) {
        pushModule = Preconditions.checkNotNull(
                module,
                "Major issue, cannot set push module to null!"
        );
    }

    public void setAdModule(AdModule module) {
        adModule = Preconditions.checkNotNull(module,
                "Major issue, cannot set ad module to null!");
    }

    private void setApplicationProperties() {
        SharedPreferences prefs = getSharedPreferences(this);
        // Building an encoded description of the device
        String desc =  MoreObjects.firstNonNull(Build.MODEL, "UnknownModel")
                .replaceAll("\\W", "");
        // \W removes every character other than letters, digits and underscore, and the result is
        // then capped at 30 characters; for example, a model "AB-12 Plus" becomes "AB12Plus".
        if (desc.length() > 30) {
            desc = desc.substring(0, 30);
        }
        // If encoding fails, desc keeps its stripped and truncated value.
        try {
            desc = URLEncoder.encode(desc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("Unable to encode device description: %s - %s", desc, e.getMessage());
        }

        // An id saved by setAppId wins; the literal applies only when none has been stored.
        appId = prefs.getString(PREF_SAVED_APP_ID, "1479");
        osVersion = MoreObjects.firstNonNull(Build.VERSION.RELEASE, "UnknownVersion");
        phoneModel = desc;
        // Seeds detectedLocation from ObservableLocationService's last stored location;
        // setDetectedLocation replaces it later.
        detectedLocation = ObservableLocationService.getLastLocation(this);
    }

    public void setWebviewDebugEnable(boolean enable) {
        // setWebContentsDebuggingEnabled exists only from KitKat (API 19) on, so older releases
        // skip the call and report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(enable);
            webViewDebugEnabled = enable;
        } else {
            webViewDebugEnabled = false;
        }
    }

    public boolean getWebviewDebugEnable() {
        return webViewDebugEnabled;
    }

    /**
     * Joda reads this provider property only when DateTimeZone first loads its provider, so the
     * property must be set before any time zone lookup. The method also sets the static clock
     * returned by getClock.
     */
    private void startJodaTime() {
        // Use the fast time zone provider for Joda time zone lookups
        System.setProperty("org.joda.time.DateTimeZone.Provider",
                FastDateTimeZoneProvider.class.getCanonicalName());

        clock = SystemClock.getInstance();
    }

    private void startExceptionLogging() {
        MLNSession.configureSentry(this, httpClient);
    }

    private void startServices() {
        // Threads are named mln-pool-0, mln-pool-1 and so on and run at maximum priority; the
        // cached pool created at the end of this method uses this factory.
        ThreadFactory factory = new ThreadFactoryBuilder()
                .setNameFormat("mln-pool-%d")
                .setPriority(Thread.MAX_PRIORITY)
                .build();

        // Makes sure the image cache dir exists
        CacheUtils.getCacheDir(this, "core-images");

        // Initializes the network cache
        File cacheDir = CacheUtils.getCacheDir(this, "network");
        // OkHttp evicts older entries once the directory exceeds CACHE_SIZE_20MB.
        Cache networkCache = new Cache(cacheDir, CACHE_SIZE_20MB);

        // Initialize the network pipeline that is used by all network calls
        final Proxy proxy = getProxy();
        if (proxy != null) {
            Timber.d("Starting network services with proxy at address %s", proxy.address());
        } else {
            Timber.d("Starting network services");
        }

        // proxy is null when the tester setting is off, and a null proxy leaves OkHttp on its
        // default proxy selection.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .cache(networkCache)
                .proxy(proxy);

        // Local backend stand-in: sends every request to it, the original host as the first path segment
        final HttpUrl backend = HttpUrl.parse(System.getProperty("mln.backend", ""));
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL, so
        // the interceptor is added only when mln.backend holds one. The backend's scheme, host and
        // port replace the request's, and any path on the backend URL is replaced too. A request
        // to host H with path /v1/news and query a=1 goes to the backend at /H/v1/news?a=1. As an
        // application interceptor it runs before the cache, so cache entries are keyed by the
        // rewritten URL.
        if (backend != null) {
            Timber.d("Starting network services against the local backend %s", backend);
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    HttpUrl url = chain.request().url();
                    HttpUrl local = backend.newBuilder()
                            .encodedPath("/" + url.host() + url.encodedPath())
                            .encodedQuery(url.encodedQuery())
                            .build();
                    return chain.proceed(chain.request().newBuilder().url(local).build());
                }
            });
        }
        // Built once and shared: Picasso, OkHttpNetworkClient, buildHttpClient and the Sentry
        // setup all use this instance.
        httpClient = clientBuilder.build();

        // Picasso downloads through the shared http client
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(new OkHttp3Downloader(httpClient));
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and has no alpha, which
        // halves the memory of decoded images.
        builder.defaultBitmapConfig(Bitmap.Config.RGB_565);

        // Tooled builds turn on Picasso's logging and the colored debug indicators drawn on loaded
        // images.
        if (BuildConfig.TOOLED_MODE) {
            builder.loggingEnabled(true);
            builder.indicatorsEnabled(true);
        }
        Picasso image = builder.build();
        // Picasso accepts a singleton only once per process and only before its default instance
        // is first created; onCreate runs once per process.
        Picasso.setSingletonInstance(image);

        // Creating the helper that allows for stetho debugging
        StethoHelper helper = new StethoHelper();
        helper.initializeStetho(this);

        // A cached pool creates threads on demand with no upper limit and reuses idle ones; the
        // decorator lets getExecutorService hand out ListenableFutures.
        executorService = MoreExecutors.listeningDecorator(
                Executors.newCachedThreadPool(factory));

        networkService = new OkHttpNetworkClient(httpClient);
    }

    /**
     * Builds a {@link Proxy} for OkHttp to use in network calls.
     *
     * @return Null if we shouldn't use a proxy. A {@code Proxy} if we should
     */
    @Nullable
    public Proxy getProxy() {
        Proxy builtProxy = null;

        // 1) Fetch saved settings for the proxy
        SharedPreferences settingPrefs = getSharedPreferences(this);
        boolean useProxy = settingPrefs.getBoolean(getString(R.string.PREFS_TESTER_ENABLE_PROXY),
                false);

        // 2) If we should proxy, load the stored settings and build one
        if (useProxy) {
            String host = settingPrefs.getString(
                    getString(R.string.PREFS_TESTER_PROXY_HOST), null);
            String portStr = settingPrefs.getString(
                    getString(R.string.PREFS_TESTER_PROXY_PORT), null);

            // When the proxy is enabled, a missing host or port throws NullPointerException and a
            // non-numeric port makes parseInt throw NumberFormatException; because startServices
            // calls this method, either exception escapes onCreate.
            Preconditions.checkNotNull(host, "Must specify the proxy host to enable the proxy");
            Preconditions.checkNotNull(portStr, "Must specify the proxy port to enable the proxy");

            // InetSocketAddress tries to resolve the host name on the calling thread and rejects
            // ports outside 0 to 65535. Host h with port "8888" gives an HTTP proxy at h:8888.
            SocketAddress address = new InetSocketAddress(host, Integer.parseInt(portStr));

            builtProxy = new Proxy(Proxy.Type.HTTP, address);
        }

        return builtProxy;
    }

    private ContentWarden createWarden(OkNetwork network,
                                       String appId,
                                       boolean showHidden,
                                       boolean googlePlayAvailable) {
        // With showHidden true, filterDead receives false, so dead categories are kept. Radar
        // filtering is on only when Play services are unavailable, and the other filters are
        // fixed.
        CategoryConverter cc = new CategoryConverter.Builder()
                .filterDead(!showHidden)
                .filterEmpty(true)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .filterUnsupportedRadar(!googlePlayAvailable)
                .build();

        ContentSource adapterService = new MlnContentSource(network, cc);
        // toBlocking().first() waits on the current thread for the first warden and throws if the
        // source errors or ends without emitting, so this must run off the main thread, as
        // updateAppSettings arranges with the io scheduler.
        ContentWarden warden = ContentWarden
                .createForApp(adapterService, appId)
                .toBlocking()
                .first();

        // Log some meaningful stuff
        final int catSize = Iterables.size(warden.getCategories());
        // Flattens the subcategories of every category into one sequence and counts them: 3
        // categories holding 2, 0 and 4 subcategories give catSize 3 and subsSize 6. Both counts
        // are used only in the log line.
        final int subsSize = FluentIterable.from(warden.getCategories())
                .transformAndConcat(Categories.TO_SUBCATS)
                .size();

        Timber.i("**** ContentWarden created for AppId %s with %d categories and %d subcategories"
                , appId, catSize, subsSize);
        return warden;
    }
}
