/*
 * Tests banner mediation against the local backend that AppTest starts for the class. One test
 * opens a category link and follows the app's own bottom banner through its ad requests,
 * impressions, rotations, pausing and a click, all counted from the backend's recorded calls. The
 * rule tests drive the selector, the blueprints, a hand-built banner view and the Google adapter
 * directly, mostly with FakeAdapter, which answers as told and counts requests and impressions.
 * fromTheStart clears the backend's records before each test so every count starts at zero.
 */
package com.obdaro.android.mediation;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import backend.LocalBackend.Call;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdResponse;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdapterState;
import com.obdaro.android.mediation.mediators.Mediator;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.selector.AdapterMediationSelector;
import com.obdaro.android.mediation.selector.SelectionResult;
import com.obdaro.android.mediation.views.MediatedBannerView;
import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapterView;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.ads.adapters.MlnAdAdapter;
import com.obdaro.android.mln.ads.mediation.BlueprintFactory;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.obdaro.android.mln.ads.AdsTest.adRequest;
import static com.obdaro.android.mln.ads.AdsTest.loadSettings;
import static com.obdaro.android.mln.ads.AdsTest.nextStarted;
import static com.obdaro.android.mln.ads.AdsTest.offMainThread;
import static com.obdaro.android.mln.ads.AdsTest.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rotating bottom banner: blueprint, mediator, selector, the banner view and the Google/own-ads adapters. */
public class MediationTest extends AppTest {
    /**
     * JUnit makes a new instance for each test method, so this advisor and its banner rotation
     * count start fresh in every test.
     */
    private final AppAdvisor appAdvisor = new AppAdvisor("1", "Asheville", "28801", "Sample News", "1479", null);

    /** Statics outlive a test in Robolectric: start each test with the app not loaded, as a new process does. */
    @Before
    public void fromTheStart() {
        ((MobileLocalNews) app()).setAppId(MobileLocalNews.getAppId());
        // The backend is static and serves the whole class, so without clearing, reports(...) == 1
        // would also count what earlier tests recorded.
        backend.calls.clear();
        backend.impressions.clear();
        backend.clicks.clear();
    }

    // ---- job, from a link to a category ----

    @Test
    public void categoryScreenBannerShowsTheOwnAdRotatesReportsAndPausesWithTheScreen() throws Exception {
        // Category 10 and feed 100 in the link reappear in the adRequest("7", "10", "100") check
        // and in the type 7 of each report.
        ViewCategoryActivity screen = open("mln://local/nav/10/100", ViewCategoryActivity.class);
        MediatedBannerView banner = (MediatedBannerView) screen.findViewById(R.id.adView);

        // idleUntil runs the main looper for up to 10 s; the own ad with id 508 must have been
        // reported exactly once.
        idleUntil(() -> reports(backend.impressions, "508") == 1);
        assertTrue(banner.getChildAt(0) instanceof AdagogoAdapterView);
        // Each impression of ad 508 must carry type 7, the banner's ad type.
        for (Call shown : backend.impressions) if ("508".equals(shown.param("ad"))) assertEquals("7", shown.param("type"));
        assertNotNull("the category's banner is asked for its category", adRequest("7", "10", "100"));

        // the next rotation (what the timer runs after MLN_AD_ROTATION_LENGTH): DFP (stand-in) fills nothing,
        // the own ads take over again
        banner.executeUpdate();
        // The forced rotation must give a second impression of 508.
        idleUntil(() -> reports(backend.impressions, "508") == 2);
        assertEquals(2, reports(backend.impressions, "508"));

        // paused: the banner hides and a due rotation waits for the screen to come back
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // Pausing the screen must hide the banner before the next update is forced.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        banner.executeUpdate();
        // Sleeping and then running the looper once lets anything the update posted run, so a
        // count still at 2 shows the rotation was held back.
        Thread.sleep(500);
        idleUntil(() -> true);
        assertEquals(2, reports(backend.impressions, "508"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        // Resuming must release the held rotation: a third report of 508.
        idleUntil(() -> reports(backend.impressions, "508") == 3);
        assertEquals(3, reports(backend.impressions, "508"));

        banner.getChildAt(0).performClick();
        // nextStarted gives the intent the click started; building and creating LauncherActivity
        // from it leads to the click report waited for next.
        Robolectric.buildActivity(LauncherActivity.class, nextStarted(LauncherActivity.class.getName())).create();
        idleUntil(() -> reports(backend.clicks, "508") == 1);
        assertEquals("7", backend.clicks.get(0).param("type"));
    }

    // ---- rules ----

    @Test
    public void selectorRotatesRoundRobinStartingAfterTheLastPick() throws Exception {
        // a and c fill, b answers NOT_FILLED.
        FakeAdapter a = new FakeAdapter(AdResponse.FILLED), b = new FakeAdapter(AdResponse.NOT_FILLED),
                c = new FakeAdapter(AdResponse.FILLED);
        AdapterMediationSelector selector = selector(a, b, c);

        // Trace: call 1 picks a; call 2 starts after a, asks b, gets no fill and picks c; call 3
        // starts after c and wraps to a. So b is asked once and three rotations are counted.
        assertSame(a, selector.call().getSelectedAdapter());
        assertSame(c, selector.call().getSelectedAdapter()); // b was asked first, filled nothing
        assertSame(a, selector.call().getSelectedAdapter());
        assertEquals(1, b.asked);
        assertEquals(3, appAdvisor.getBannerRotations());
        // new adapters (another screen): the rotation starts over at the first
        FakeAdapter d = new FakeAdapter(AdResponse.FILLED);
        // Handing the selector a new list must restart at its first entry, so d wins even though a
        // was picked last.
        selector.setAdapters(ImmutableList.<BannerClientAdapter>of(d, a));
        assertSame(d, selector.call().getSelectedAdapter());
    }

    @Test
    public void selectorSkipsAdaptersNotReadyAndOnesThatFailAndSaysWhenNoneFills() throws Exception {
        // broken has a null answer, so its request throws instead of answering.
        FakeAdapter busy = new FakeAdapter(AdResponse.FILLED), broken = new FakeAdapter(null),
                filling = new FakeAdapter(AdResponse.FILLED);
        // A BUSY adapter must be passed over without being asked (asked stays 0), while broken is
        // asked once and its exception is absorbed.
        busy.state = AdapterState.BUSY;

        assertSame(filling, selector(busy, broken, filling).call().getSelectedAdapter());
        assertEquals(0, busy.asked);
        assertEquals(1, broken.asked);

        // With one adapter throwing and one answering ERROR, nothing fills: wasAdapterSelected is
        // false and getSelectedAdapter throws IllegalStateException.
        SelectionResult none = selector(broken, new FakeAdapter(AdResponse.ERROR)).call();
        assertFalse(none.wasAdapterSelected());
        try {
            none.getSelectedAdapter();
            fail("no adapter to show");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void blueprintOfEachFillOptionGivesFreshConfiguredAdaptersInItsOrder() {
        // ADAGOGO_AND_BFILL must list the own-ads adapter first and the Google backfill second.
        Mediator both = new Mediator(BlueprintFactory.getInstance(AdNetworkFillOption.ADAGOGO_AND_BFILL));
        List<BannerClientAdapter> adapters = both.getBannerAdapters(MediatedAdType.BANNER, "any tag");
        assertEquals(2, adapters.size());
        assertTrue(adapters.get(0) instanceof MlnAdAdapter);
        assertTrue(adapters.get(1) instanceof GoogleMediationAdapter);
        // Each call must build new, not yet configured adapters, so two screens never share one.
        assertEquals(AdapterState.UNINITIALIZED, adapters.get(0).getState());
        assertNotSame("each screen gets its own adapters", adapters.get(0),
                both.getBannerAdapters(MediatedAdType.BANNER, "any tag").get(0));
        // NONE yields no adapters; DFP_ONLY puts the Google adapter first.
        assertTrue(new Mediator(BlueprintFactory.getInstance(AdNetworkFillOption.NONE))
                .getBannerAdapters(MediatedAdType.BANNER, "default").isEmpty());
        assertTrue(new Mediator(BlueprintFactory.getInstance(AdNetworkFillOption.DFP_ONLY))
                .getBannerAdapters(MediatedAdType.BANNER, "default").get(0) instanceof GoogleMediationAdapter);

        FakeAdapter sports = new FakeAdapter(AdResponse.FILLED), other = new FakeAdapter(AdResponse.FILLED);
        // A tag with its own entry gets its supplier; an unknown tag ("news") falls back to
        // DEFAULT_CONTENT_TAG.
        Blueprint tagged = Blueprint.builder("tagged").add(MediatedAdType.BANNER, "sports", () -> sports)
                .add(MediatedAdType.BANNER, Blueprint.DEFAULT_CONTENT_TAG, () -> other).build();
        assertSame(sports, new Mediator(tagged).getBannerAdapters(MediatedAdType.BANNER, "sports").get(0));
        assertSame(other, new Mediator(tagged).getBannerAdapters(MediatedAdType.BANNER, "news").get(0));
    }

    @Test
    public void bannerShowsThePickThenRotatesByItselfAfterItsDisplayIntervalButNotWhileHidden() throws Exception {
        // A plain activity hosts a banner built by hand, so no app screen or backend ad is
        // involved.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FakeAdapter a = new FakeAdapter(AdResponse.FILLED), b = new FakeAdapter(AdResponse.FILLED);
        MediatedBannerView banner = new MediatedBannerView(activity);
        activity.setContentView(banner);
        AdAdvisor screen = advisor();
        // Both suppliers sit under "default", the content tag that advisor() returns.
        banner.initialize(Blueprint.builder("two").add(MediatedAdType.BANNER, "default", () -> a)
                .add(MediatedAdType.BANNER, "default", () -> b).build(), MediatedAdType.BANNER, screen, appAdvisor);
        banner.start();

        idleUntil(() -> a.impressions == 1);
        assertSame(a.view, banner.getChildAt(0));
        assertEquals(0, b.impressions);
        // FakeAdapter's display interval is 1, well inside idleUntil's 10 s, so b's impression
        // comes from the banner's own timer.
        idleUntil(() -> b.impressions == 1); // a's display interval (1 s) later
        assertSame(b.view, banner.getChildAt(0));
        assertEquals(1, banner.getChildCount());

        banner.setVisibility(View.INVISIBLE);
        // While hidden, 1.5 s passes (more than one interval), yet the total of requests must not
        // grow.
        int asked = a.asked + b.asked;
        Thread.sleep(1500);
        idleUntil(() -> true);
        assertEquals("no rotation while hidden", asked, a.asked + b.asked);
        banner.setVisibility(View.VISIBLE);
        // Shown again, the rotation goes on after b and wraps round to a.
        idleUntil(() -> a.impressions == 2);
        assertSame(a.view, banner.getChildAt(0));
    }

    @Test
    public void googleAdapterGetsDfpsNoFillAtOnceWithA9OnAndNoA9SlotForTheBanner() throws Exception {
        GoogleMediationAdapter google = readyGoogleAdapter();
        Callable<AdResponse> request = google.makeAdRequest(appAdvisor, categoryAdvice(), null);

        // The elapsed time must stay under 5000 ms: DFP's no-fill must end the request rather than
        // the adapter's own wait.
        long start = System.currentTimeMillis();
        assertEquals(AdResponse.NOT_FILLED, offMainThread(request));
        assertTrue("DFP answered, the adapter did not wait out its timeout", System.currentTimeMillis() - start < 5000);
        assertEquals(AdapterState.READY, google.getState());
    }

    @Test
    public void googleAdapterReportsBackfillImpressionsToTheOwnAdServer() throws Exception {
        GoogleMediationAdapter google = readyGoogleAdapter();
        offMainThread(google.makeAdRequest(appAdvisor, categoryAdvice(), null));

        // An impression of the backfill is reported to the own ad server as ad 0 with
        // ad_network_id 50, type 7 and category 10 taken from categoryAdvice.
        google.onImpression();
        idleUntil(() -> !backend.impressions.isEmpty());

        Call report = backend.impressions.get(0);
        assertEquals("0", report.param("ad"));
        assertEquals("50", report.param("ad_network_id")); // DFP
        assertEquals("7", report.param("type"));
        assertEquals("10", report.param("cat"));
    }

    // ---- helpers ----

    private AdapterMediationSelector selector(BannerClientAdapter... adapters) {
        // Helper selector with no extra parameters and null for the last argument.
        return AdapterMediationSelector.newInstance(ImmutableList.copyOf(adapters), appAdvisor,
                ImmutableMap.<String, String>of(), null);
    }

    /** The Google adapter as a screen initializes it, with A9 on but no A9 slot for the banner (type 7). */
    private GoogleMediationAdapter readyGoogleAdapter() throws Exception {
        // AD_CONFIG_HOST is empty and A9 is enabled with a slot only under "2", so the banner's
        // type 7 has no A9 slot; toBlocking().single() waits for the module, which goes on the app
        // before the adapter is configured.
        AdModule module = AdModule.create("hash", MobileLocalNews.getSharedPreferences(app()),
                loadSettings(ImmutableMap.of("AD_CONFIG_HOST", "",
                        "A9_CONFIG", "{\"enabled\": true, \"platformUuid\": \"key\", \"slots\": {\"2\": \"rect\"}}")),
                app()).toBlocking().single();
        ((MobileLocalNews) app()).setAdModule(module);
        GoogleMediationAdapter google = new GoogleMediationAdapter();
        google.configure();
        google.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(AdapterState.READY, google.getState());
        return google;
    }

    /**
     * Category 10 and feed 100 match the category the end-to-end test opens, so the rule tests can
     * check the same cat parameter.
     */
    private static Map<String, String> categoryAdvice() {
        return ImmutableMap.of("catId", "10", "feedId", "100", "catName", "News", "subcatName", "Local");
    }

    /**
     * Gives the "default" content tag and no location.
     */
    private static AdAdvisor advisor() {
        return new AdAdvisor() {
            @Override
            public Map<String, String> getAdRequestParams() {
                return categoryAdvice();
            }

            @Override
            public String getContentTag() {
                return "default";
            }

            @Override
            public Location getLocation() {
                return null;
            }
        };
    }

    /** An ad network that answers as told (null: its request throws), shown for 1 s. */
    private static class FakeAdapter implements BannerClientAdapter {
        final AdResponse answer;
        /**
         * Requests may run on a thread other than the one whose idleUntil checks read these
         * fields; volatile makes the writes visible there.
         */
        volatile AdapterState state = AdapterState.READY;
        volatile int asked, impressions;
        View view;

        FakeAdapter(AdResponse answer) {
            this.answer = answer;
        }

        @Override
        public Callable<AdResponse> makeAdRequest(AppAdvisor appAdvisor, Map<String, String> advice, Location location) {
            // Each call counts itself before answering, so a request that throws is still counted
            // in asked.
            return () -> {
                asked++;
                if (answer == null) throw new IllegalStateException("network down");
                return answer;
            };
        }

        @Override
        public View getAdView() {
            return view;
        }

        @Override
        public void onImpression() {
            impressions++;
        }

        @Override
        public int getDisplayInterval() {
            // One display interval for every answer, which the banner test uses as its rotation
            // period.
            return 1;
        }

        @Override
        public String getActiveNetworkName() {
            return "fake";
        }

        @Override
        public void configure() {
            // configure drops back to UNINITIALIZED; initialize creates the view the banner test
            // compares against and makes the adapter READY again.
            state = AdapterState.UNINITIALIZED;
        }

        @Override
        public void initialize(Activity activity) {
            view = new View(activity);
            state = AdapterState.READY;
        }

        @Override
        public AdapterState getState() {
            return state;
        }

        @Override
        public void resume() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void destroy() {
        }

        @Override
        public String getDebugId() {
            return "fake";
        }

        @Override
        public String getDescription() {
            return "fake";
        }
    }
}
