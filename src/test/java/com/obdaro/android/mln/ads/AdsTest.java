/*
 * Tests the ad stack in two groups. The first launches screens against the local backend and
 * inspects the ad requests, impressions and clicks it recorded. The second builds AdConfiguration,
 * AdManager, the ad parser and the fill option directly, from canned HTTP answers or from settings
 * with overrides. The backend's recordings are cleared before each test. The helpers filter those
 * recordings by path, parameters and ad id, drain started intents, wrap settings with overrides,
 * and run blocking requests on a worker thread while the main looper keeps idling.
 */
package com.obdaro.android.mln.ads;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import backend.LocalBackend.Call;
import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.AdNetworkConfig;
import com.obdaro.ads.config.SlotConfiguration;
import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.ads.config.constants.SlotId;
import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdAdParser;
import com.obdaro.android.mln.ads.adagogo.MlnAdResponse;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.adagogo.creatives.TextAdCreative;
import com.obdaro.android.mln.ads.networks.AdManager;
import com.obdaro.android.mln.ads.networks.AdRequester;
import com.obdaro.android.mln.ads.networks.AdTargeting;
import com.obdaro.android.mln.ads.networks.DfpAdNetwork;
import com.obdaro.android.mln.ads.networks.FacebookAdNetwork;
import com.obdaro.android.mln.ads.networks.MlnAdNetwork;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.data.ads.NativeAd;
import com.obdaro.android.mln.app.data.ads.mlnads.NativeMLNBoxAd;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.ArticleFragmentPagerAdapter;
import com.obdaro.android.mln.articles.web.MlnInterstitialAdFragment;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.SettingRetriever;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.functions.Func1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The ad configuration, the startup native ads, A9, the ads requested by slot, and impression/click reports. */
public class AdsTest extends AppTest {

    /** Statics outlive a test in Robolectric: start each test with the app not loaded, as a new process does. */
    @Before
    public void fromTheStart() {
        ((MobileLocalNews) app()).setAppId(MobileLocalNews.getAppId());
        // The recordings outlive a test, so they are cleared; otherwise counts such as
        // reports(...) == 1 would include calls from earlier tests.
        backend.calls.clear();
        backend.impressions.clear();
        backend.clicks.clear();
    }

    // ---- jobs, from the program's start ----

    @Test
    public void startBuildsTheAdModuleFromTheAdConfigLoadsBothNativeAdsAndRegistersA9() throws Exception {
        // A full start through loading builds the AdModule and triggers the startup ad requests
        // checked below.
        launch(HomeScreenActivity.class);

        AdModule ads = MobileLocalNews.getAdModule();
        // No setting is overridden here, so this is the fill option the sample app's data gives.
        assertEquals(AdNetworkFillOption.ADAGOGO_AND_BFILL, ads.getAdNetworkFillOption());
        // The configured networks arrive under the ids mln, dfp and fan.
        assertEquals(ImmutableSet.of("mln", "dfp", "fan"), ads.getAdConfiguration().getAdNetworks().keySet());
        assertEquals(ImmutableMap.of("screen", "front"),
                ads.getAdConfiguration().getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.NATIVE).getTargeting());
        // both startup ads come from the app's own ad server, the first network of their slots
        assertNotNull(adRequest("6", "0", "0"));
        // The backend must have seen an ad request of type 6 and one of type 4, each with category
        // and subcategory 0.
        assertNotNull(adRequest("4", "0", "0"));
        // The front-page box ad the module kept is the backend's ad 505.
        assertEquals("505", ((NativeMLNBoxAd) ads.getFrontPageBoxNativeAd().get()).getNativeAd().getId());
        assertTrue(ads.isAmazonA9Enabled());
        // The backend's configuration enables A9 and gives the retina banner its slot id.
        assertEquals("samplenews-a9-banner-320x50", ads.getA9SlotUuid(MlnAdType.RETINA_BANNER));
    }

    @Test
    public void appOpenAdIsShownAndReportedAndATapOpensLauncherActivityWhichRecordsTheClick() throws Exception {
        HomeScreenActivity home = launch(HomeScreenActivity.class);
        // The app-open ad is the fragment tagged "openad" on the home screen's fragment manager.
        Fragment openAd = home.getFragmentManager().findFragmentByTag("openad");
        assertNotNull("the app-open ad shows over the first screen", openAd);
        // The impression is reported asynchronously, so the looper idles until one arrives. The
        // assertion after it checks that no second report followed.
        idleUntil(() -> reports(backend.impressions, "506") == 1);
        assertEquals(1, reports(backend.impressions, "506"));

        // Tapping the image starts LauncherActivity. nextStarted skips any other activities the
        // app started before it.
        openAd.getView().findViewById(R.id.app_open_ad_image).performClick();
        Intent launcher = nextStarted(LauncherActivity.class.getName());
        // LauncherActivity records the click on creation, then finishes and forwards the user to
        // the landing page.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, launcher).create().get();
        idleUntil(() -> reports(backend.clicks, "506") == 1);

        // The click report carries type 6 and click 0 as parameters.
        Call click = backend.clicks.get(0);
        assertEquals("6", click.param("type"));
        assertEquals("0", click.param("click"));
        assertTrue(activity.isFinishing());
        // The forward is a plain ACTION_VIEW intent for ad 506's landing page on the ad host.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://ads.backend.local/1479/adagogo/landing/506.html", browser.getDataString());
    }

    @Test
    public void categoryListAndArticleSwiperRequestTheirAdsBySlot() throws Exception {
        ViewArticleStreamSetActivity article = open("mln://local/nav/10/100/local-1001", ViewArticleStreamSetActivity.class);

        // in-stream ad of the category list under the article (its RouterActivity stack)
        idleUntil(() -> adRequest("1", "10", "100") != null && reports(backend.impressions, "501") > 0);
        assertNotNull(adRequest("1", "10", "100"));
        assertEquals(1, reports(backend.impressions, "501"));

        // between-article ad: asked half a second after the first article shows, placed after it
        ViewPager pager = (ViewPager) article.findViewById(R.id.articlePager);
        // The page count is read before the ad arrives so the single inserted page can be
        // detected.
        int articles = pager.getAdapter().getCount();
        // Idling one second of looper time covers the half-second delay before the type 5 request
        // is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil(() -> pager.getAdapter().getCount() == articles + 1);
        assertNotNull(adRequest("5", "10", "100"));
        // The ad page sits right after the current article, so swiping there shows ad 507.
        int next = pager.getCurrentItem() + 1;
        Object ad = ((ArticleFragmentPagerAdapter) pager.getAdapter()).getItem(next);
        assertEquals("507", ((MlnInterstitialAdFragment) ad).getAd().getId());
        // Moving to the ad page is what reports its impression, exactly once.
        pager.setCurrentItem(next, false);
        idleUntil(() -> reports(backend.impressions, "507") == 1);
        assertEquals(1, reports(backend.impressions, "507"));
    }

    // ---- rules ----

    @Test
    public void adConfigurationKeepsOnlyUsableNetworksAndOrdersSlotsByThem() throws Exception {
        // Of the six networks, dfpNoUnit has no adUnitId, fanNoPlacement has no placement and
        // "other" has the unknown type adx. Only own, dfp and fan remain, and types match whatever
        // their letter case.
        AdConfiguration config = AdConfiguration.create(answering(200, "{"
                + "\"networks\": {\"own\": {\"type\": \"mln\"}, \"dfp\": {\"type\": \"DFP\", \"adUnitId\": \"/1/u\"},"
                + "  \"dfpNoUnit\": {\"type\": \"dfp\"}, \"fanNoPlacement\": {\"type\": \"facebook\"},"
                + "  \"fan\": {\"type\": \"Facebook\", \"placement\": \"p\"}, \"other\": {\"type\": \"adx\"}},"
                + "\"slots\": {\"frontPage\": {\"native\": {\"networkOrder\": [\"fan\", \"dfpNoUnit\", \"gone\", \"own\", \"dfp\"],"
                + "  \"targeting\": {\"pos\": \"box\"}}}}}"), "ads.example", "1479").toBlocking().single();

        assertEquals(ImmutableSet.of("own", "dfp", "fan"), config.getAdNetworks().keySet());
        assertEquals(NetworkType.DFP, config.getAdNetworks().get("dfp").getType());
        SlotConfiguration front = config.getSlotConfiguration(ContextId.FRONT_PAGE, SlotId.NATIVE);
        // The order fan, dfpNoUnit, gone, own, dfp loses the dropped network and the undefined id
        // "gone", leaving fan, own, dfp in their configured order.
        assertEquals(Arrays.asList("fan", "own", "dfp"), ids(front.getNetworkOrder()));
        assertEquals(ImmutableMap.of("pos", "box"), front.getTargeting());
        // a slot not configured: no networks, no targeting
        assertSame(SlotConfiguration.EMPTY, config.getSlotConfiguration(ContextId.CATEGORY, SlotId.BANNER));
        // every configured network can be built by the app's factories (none stops the start)
        assertEquals(3, new AdManager(config, appFactories()).getAdConfiguration().getAdNetworks().size());
    }

    @Test
    public void adConfigurationThatCannotBeHadGivesNoNetworksInsteadOfAnError() throws Exception {
        OkHttpClient http = new OkHttpClient();
        String host = backend.url() + "/ads.backend.local"; // a host with its scheme
        // App 1479 has a configuration on the local backend. App 9999 and an HTML body both give
        // an empty configuration, and neither raises an error.
        assertEquals(3, AdConfiguration.create(http, host, "1479").toBlocking().single().getAdNetworks().size());
        assertTrue(AdConfiguration.create(http, host, "9999").toBlocking().single().getAdNetworks().isEmpty());
        assertTrue(AdConfiguration.create(answering(200, "<html>"), "ads.example", "1479")
                .toBlocking().single().getAdNetworks().isEmpty());
    }

    @Test
    public void adModuleIsBuiltEvenWithoutAnAdConfigHost() throws Exception {
        // The empty value makes loadSettings report AD_CONFIG_HOST as absent.
        SettingRetriever settings = loadSettings(ImmutableMap.of("AD_CONFIG_HOST", ""));

        // The observable still emits exactly one module, with no networks.
        List<AdModule> modules = AdModule.create("hash", MobileLocalNews.getSharedPreferences(app()), settings, app())
                .toList().toBlocking().single();

        assertEquals(1, modules.size());
        assertTrue(modules.get(0).getAdConfiguration().getAdNetworks().isEmpty());
        // A requester with an empty waterfall returns null when asked for an ad.
        assertNull(modules.get(0).getAdManager().createNativeRequester(ContextId.APP_OPEN, AdTargeting.NONE).request(app()));
    }

    @Test
    public void nativeWaterfallSkipsNetworksThatCannotServeTheSlotAndFallsThroughNoFills() throws Exception {
        // Loads the sample app's settings if none are loaded yet; the returned wrapper is not
        // used.
        loadSettings(ImmutableMap.<String, String>of());
        AdConfiguration config = AdConfiguration.create(answering(200, "{"
                + "\"networks\": {\"mln\": {\"type\": \"mln\"}, \"dfp\": {\"type\": \"dfp\", \"adUnitId\": \"/1/u\"},"
                + "  \"fan\": {\"type\": \"facebook\", \"placement\": \"p\"}},"
                + "\"slots\": {\"frontPage\": {\"native\": {\"networkOrder\": [\"fan\", \"dfp\", \"mln\"], \"targeting\": {\"pos\": \"box\"}}},"
                + "  \"appOpen\": {\"native\": {\"networkOrder\": [\"dfp\", \"fan\", \"mln\"]}}}}"), "ads.example", "1479")
                .toBlocking().single();
        AdManager manager = new AdManager(config, appFactories());

        // DFP without an app-open template and Facebook can't serve the app-open ad: only the own server is asked
        assertEquals(1, manager.createNativeRequester(ContextId.APP_OPEN, AdTargeting.NONE).getWaterfall().size());
        AdRequester<NativeAd> front = manager.createNativeRequester(ContextId.FRONT_PAGE,
                new AdTargeting("Front Page", "Front Page", null, ImmutableMap.<String, String>of()));
        // The slot's pos=box targeting reaches the requester's advice, beside the targeting passed
        // in.
        assertEquals("box", front.getTargeting().getAdvice().get("pos"));
        // Facebook and DFP (stand-ins) fill nothing: the own ad server fills
        NativeAd ad = offMainThread(() -> front.request(app()));
        assertEquals("505", ((NativeMLNBoxAd) ad).getNativeAd().getId());
    }

    @Test
    public void adServerAnswerSkipsAdsWithoutIdOrKnownTypeAndFailsOnGarbage() throws Exception {
        // The first ad has no id and the second has the unknown type 99. Both are skipped, leaving
        // only ad 3.
        MlnAdResponse response = MlnAdAdParser.readResponse(stream("{\"ads\": ["
                + "{\"ad_type_id\": \"1\", \"company\": \"no id\"},"
                + "{\"id\": \"2\", \"ad_type_id\": \"99\"},"
                + "{\"id\": \"3\", \"ad_type_id\": \"1\", \"company\": \"Shop\", \"click_url\": \"\","
                + " \"creative\": {\"type\": \"TEXT\", \"title\": \"Sale\", \"content\": \"Today\"}}]}"));

        assertEquals(1, response.getAds().size());
        MlnAd ad = response.getAds().get(0);
        assertEquals("3", ad.getId());
        // Ad 3 sets no category, and its category id reads as "0".
        assertEquals("0", ad.getCatId());
        // An empty click_url gives a null click target.
        assertNull(ad.getClickTargetUrl());
        assertEquals("Sale", ((TextAdCreative) ad.getCreative()).getTitle());
        // An empty ads array parses but counts as not filled.
        assertFalse(MlnAdAdParser.readResponse(stream("{\"ads\": []}")).wasFilled());
        try {
            // The truncated JSON must throw IOException rather than return a response.
            MlnAdAdParser.readResponse(stream("{\"ads\": 5"));
            fail("garbage is an error (the request then answers no fill)");
        } catch (IOException expected) {
        }
    }

    @Test
    public void fillOptionComesFromTheAppDataUnlessTheTesterTurnsAdsOff() throws Exception {
        SettingRetriever settings = loadSettings(ImmutableMap.<String, String>of());
        android.content.SharedPreferences prefs = MobileLocalNews.getSharedPreferences(app());

        // Without overrides, the option is the one the app data gives, as at start.
        assertEquals(AdNetworkFillOption.ADAGOGO_AND_BFILL, AdNetworkFillOption.getFillOption(prefs, settings));
        // An ad_option_id of 7 gives NONE, and 1 gives an option with banner ads but no
        // article-list ads and no backfill metrics.
        assertEquals(AdNetworkFillOption.NONE,
                AdNetworkFillOption.getFillOption(prefs, loadSettings(ImmutableMap.of("ad_option_id", "7"))));
        AdNetworkFillOption dfp = AdNetworkFillOption.getFillOption(prefs, loadSettings(ImmutableMap.of("ad_option_id", "1")));
        assertTrue(dfp.enableBannerAds() && !dfp.enableArticleListAds() && !dfp.enableBackfillMetrics());
        // commit() writes the preference synchronously. The tester's switch then forces NONE even
        // over the app data that gave ADAGOGO_AND_BFILL.
        prefs.edit().putBoolean(AdvancedSettingsFragment.PREFS_TESTER_DISABLE_ADS, true).commit();
        assertEquals(AdNetworkFillOption.NONE, AdNetworkFillOption.getFillOption(prefs, settings));
        assertFalse(AdNetworkFillOption.NONE.enableBannerAds());
    }

    // ---- helpers ----

    /** The ad request of the type and category/subcategory the backend saw, or null. */
    public static Call adRequest(String type, String cat, String subcat) {
        // Returns the first matching call in the order the backend recorded it. Only ad requests
        // whose path ends in /adagogo/4/ads are matched.
        for (Call c : backend.calls) {
            if (c.path.endsWith("/adagogo/4/ads") && type.equals(c.param("type"))
                    && cat.equals(c.param("cat")) && subcat.equals(c.param("subcat"))) {
                return c;
            }
        }
        return null;
    }

    /**
     * Counts the reports whose "ad" parameter equals adId; the count is 0 when there are none.
     */
    public static int reports(List<Call> reports, String adId) {
        int n = 0;
        for (Call c : reports) if (adId.equals(c.param("ad"))) n++;
        return n;
    }

    /** The next started activity of the class, skipping others the app started meanwhile. */
    public static Intent nextStarted(String className) {
        // Every intent taken off the queue is consumed, including skipped ones and those without a
        // component. A later call cannot see them.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && className.equals(i.getComponent().getClassName())) return i;
        }
        // The queue ran out before an intent of the class appeared.
        throw new AssertionError(className + " was not started");
    }

    /** Loads the settings from the backend as the app does, with some overridden ("" = absent). */
    public static SettingRetriever loadSettings(final Map<String, String> overrides) {
        MobileLocalNews mln = (MobileLocalNews) app();
        // Settings are fetched from the backend only when none are loaded, so repeated calls reuse
        // the loaded retriever.
        if (!hasSettings()) mln.setAppContent(mln.updateAppSettings().toBlocking().first());
        final SettingRetriever loaded = MobileLocalNews.getSettingRetriever();
        return new SettingRetriever() {
            @Override
            public Optional<String> getSettingForKey(String key) {
                // An overridden key wins even with an empty value: emptyToNull turns "" into
                // absent. Any other key is looked up in the loaded settings.
                return overrides.containsKey(key) ? Optional.fromNullable(com.google.common.base.Strings.emptyToNull(overrides.get(key)))
                        : loaded.getSettingForKey(key);
            }

            @Override
            public <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper) {
                // The mapped lookup goes through the overriding lookup above, so overrides apply
                // to it too. A mapper that returns null gives absent.
                Optional<String> value = getSettingForKey(key);
                return value.isPresent() ? Optional.fromNullable(mapper.call(value.get())) : Optional.<T>absent();
            }
        };
    }

    /**
     * getSettingRetriever() throwing NullPointerException is taken to mean no settings are loaded
     * yet.
     */
    private static boolean hasSettings() {
        try {
            MobileLocalNews.getSettingRetriever();
            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /** Runs blocking ad work off the main thread (the SDK calls post to it), idling the main looper meanwhile. */
    public static <T> T offMainThread(Callable<T> work) throws Exception {
        // The work runs on its own thread, while idleUntil keeps the main looper running so that
        // work posted to it can complete. task.get() then returns the result or rethrows the
        // failure wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        idleUntil(task::isDone);
        return task.get();
    }

    private static AdManager.Config appFactories() {
        // Registers a factory for each of the three network types the configurations above use:
        // MLN, DFP and FACEBOOK.
        AdManager.Config config = new AdManager.Config();
        config.getFactories().put(NetworkType.MLN, new MlnAdNetwork.Factory());
        config.getFactories().put(NetworkType.DFP, new DfpAdNetwork.Factory(new com.obdaro.android.mediation.AppAdvisor(
                "1", "Asheville", "28801", "Sample News", "1479", null)));
        config.getFactories().put(NetworkType.FACEBOOK, FacebookAdNetwork.FACTORY);
        return config;
    }

    /**
     * Returns the network ids in the list's order, so order assertions can compare plain strings.
     */
    private static List<String> ids(List<AdNetworkConfig> networks) {
        List<String> ids = new java.util.ArrayList<>();
        for (AdNetworkConfig n : networks) ids.add(n.getId());
        return ids;
    }

    /**
     * The interceptor answers every request itself with the given code and body, so no request
     * reaches the network.
     */
    private static OkHttpClient answering(int code, String body) {
        return new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("test")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build()).build();
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
