/*
 * Checks the lifecycle of MLNSession. A session starts when the app loads and reaches each event
 * recorder the settings configure. It expires after APP_TIMEOUT_LENGTH with no activity and
 * reloads the app in a new session. It is stored to a file and restored in a new process, and the
 * next session links back to the stored one. Before each test, reflection resets four static
 * fields so the test behaves like a fresh process. Tests swap in a TestClock and move its time
 * forward instead of waiting. loadSettings gives a session the backend settings without launching
 * any screen.
 */
package com.obdaro.android.mln.session;

import android.content.Intent;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.doapp.analytics.CounterRecorder;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsRecorder;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastAnalyticsRecorder;
import com.obdaro.mlndata.uri.MlnUris;
import com.obdaro.time.Clock;
import com.obdaro.time.TimeUtils;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends AppTest {

    /** Robolectric keeps statics from test to test: each test starts as a new app process. */
    @Before
    public void newProcess() throws Exception {
        set(MobileLocalNews.class, "loadingComplete", false);
        set(MLNSession.class, "sInstance", null);
        set(MLNSession.class, "sLifecycleListener", null);
        set(MLNSession.class, "shouldRecordNextLaunch", new AtomicBoolean(false));
    }

    @Test
    public void loadingStartsASessionWhoseLoadingScreenReachesEachConfiguredRecorder() throws Exception {
        launch(HomeScreenActivity.class);
        // The session that the launch's loading created.
        MLNSession session = MLNSession.getExistingInstance(app());

        // the sample settings configure admin + partner GA, comScore and Quantcast; Adobe is disabled
        List<Class<?>> kinds = new ArrayList<>();
        // Kept so that its recorded entries can be inspected after the loop.
        DebugEventRecorder debug = null;
        for (EventRecorder recorder : recorders(session)) {
            kinds.add(recorder.getClass());
            if (recorder instanceof DebugEventRecorder) debug = (DebugEventRecorder) recorder;
        }
        // assertEquals on lists compares order too, so the recorders must be created in exactly
        // this order.
        assertEquals(Arrays.asList(CounterRecorder.class, DebugEventRecorder.class, GoogleAnalyticsRecorder.class,
                GoogleAnalyticsRecorder.class, ComscoreEventRecorder.class, QuantcastAnalyticsRecorder.class), kinds);

        List<String> debugEntries = new ArrayList<>();
        // Renders each entry as "type: data", e.g. "screen: Loading Screen".
        for (DebugEventRecorder.EventEntry entry : debug.getEntries()) debugEntries.add(entry.type + ": " + entry.data);
        // The first entry must be the session start, naming this session's id.
        assertTrue(debugEntries.toString(), debugEntries.get(0).startsWith("sessionStart: Session " + session.getSessionId()));
        assertTrue(debugEntries.toString(), debugEntries.contains("screen: Loading Screen"));
        // Each tracking id needs one log line that carries both that id and the loading screen's
        // name.
        assertTrue(logged("GAv4-stand-in", "&tid=UA-00000000-1", "&cd=Loading Screen"));
        assertTrue(logged("GAv4-stand-in", "&tid=UA-00000000-2", "&cd=Loading Screen"));
        assertTrue(logged("Quantcast-stand-in", "logEvent Loading Screen"));
    }

    @Test
    public void aScreenOpenedAfterTheTimeoutReloadsTheAppInANewSession() throws Exception {
        launch(HomeScreenActivity.class);
        MLNSession first = MLNSession.getExistingInstance(app());
        // The clock reads one minute (60_000 ms) past the timeout, measured from now.
        first.setClock(new TestClock(System.currentTimeMillis() + MLNSession.APP_TIMEOUT_LENGTH + 60_000));

        // a notification opens a category eleven minutes later
        open("mln://local/nav/10/101", AppLoadingActivity.class);
        // The expired session is replaced only after the loading screen runs, so the test polls
        // until the existing instance changes.
        idleUntil(() -> MLNSession.getExistingInstance(app()) != first);

        MLNSession renewed = MLNSession.getExistingInstance(app());
        assertNotEquals(first.getSessionId(), renewed.getSessionId());
        assertFalse(renewed.isExpired(MLNSession.APP_TIMEOUT_LENGTH));
    }

    @Test
    public void aLinkOpenedAfterTheTimeoutDoesNotKeepTheExpiredSessionAlive() throws Exception {
        // Only the settings are loaded. No screen is launched, so no loading step creates or
        // renews a session.
        loadSettings();
        MLNSession session = MLNSession.getNewInstance(app());
        session.setClock(new TestClock(System.currentTimeMillis() + MLNSession.APP_TIMEOUT_LENGTH + 60_000));

        Intent link = new RouterActivity.IntentBuilder(System.currentTimeMillis())
                .setUri(MlnUris.parseUri("mln://local/nav/10/101"), "Breaking news").createIntent(app());
        // Only the router is created; the screens it starts are captured by the shadow application
        // instead of being run.
        Robolectric.buildActivity(RouterActivity.class, link).create();
        // on a device only the top of the routed stack is created: the link's screen, with the launch reason
        Intent top = shadowOf(app()).getNextStartedActivity();
        assertEquals("Breaking news", RouterActivity.getLaunchReason(top));
        // The test asserts that recording the created screen leaves the session expired, rather
        // than refreshing its activity time.
        session.recordActivityCreated(Robolectric.buildActivity(ViewCategoryActivity.class, top).get());

        assertTrue(session.isExpired(MLNSession.APP_TIMEOUT_LENGTH)); // so the screen reloads the app
    }

    @Test
    public void aNewProcessReusesTheStoredSessionAndTheNextSessionFollowsIt() throws Exception {
        loadSettings();
        // With nothing stored, getExistingInstance still returns a session with a real id and no
        // previous session.
        MLNSession nothingStored = MLNSession.getExistingInstance(app());
        assertNotEquals("INVALID_SESSION", nothingStored.getSessionId());
        assertNull(nothingStored.getLastSession());

        MLNSession first = MLNSession.getNewInstance(app());
        // The store is queued and written later, so the test polls until the most recent session
        // file exists and is non-empty.
        first.queueStore(app());
        idleUntil(() -> {
            File stored = SessionInfo.getMostRecentSessionFile(app());
            return stored != null && stored.length() > 0;
        });

        // Resets the statics as a new process would, so the next lookup has to read the stored
        // file.
        newProcess();
        MLNSession restored = MLNSession.getExistingInstance(app());
        assertEquals(first.getSessionId(), restored.getSessionId());
        assertEquals(first.getEndDate(), restored.getEndDate());

        MLNSession next = MLNSession.getNewInstance(app());
        assertNotEquals(first.getSessionId(), next.getSessionId());
        // The new session's last session is the one restored from the file.
        assertEquals(first.getSessionId(), next.getLastSession().getSessionId());
    }

    @Test
    public void eventsKeepTheSessionAliveAndALongerPauseExpiresIt() throws Exception {
        loadSettings();
        MLNSession session = MLNSession.getNewInstance(app());
        TestClock clock = new TestClock(System.currentTimeMillis());
        session.setClock(clock);
        // An event marks the session active at the clock's current time.
        session.recordEvent(session.getEventFactory().createInternalEvent("test", "tap"));

        // The boundary is strict. With activity at t, the session is not expired at t +
        // APP_TIMEOUT_LENGTH and is expired at t + APP_TIMEOUT_LENGTH + 1.
        clock.millis += MLNSession.APP_TIMEOUT_LENGTH;
        assertFalse(session.isExpired(MLNSession.APP_TIMEOUT_LENGTH));
        clock.millis += 1;
        assertTrue(session.isExpired(MLNSession.APP_TIMEOUT_LENGTH));

        // A new event counts as activity again and ends the expiry.
        session.recordEvent(session.getEventFactory().createInternalEvent("test", "tap"));
        assertFalse(session.isExpired(MLNSession.APP_TIMEOUT_LENGTH));
    }

    /** The app's settings, from the backend, as the loading screen sets them (without launching the app). */
    private static void loadSettings() {
        MobileLocalNews mln = (MobileLocalNews) app();
        // toBlocking().first() blocks until the settings observable emits its first value, then
        // hands that value to the app as its content.
        mln.setAppContent(mln.updateAppSettings().toBlocking().first());
    }

    @SuppressWarnings("unchecked")
    private static List<EventRecorder> recorders(MLNSession session) throws Exception {
        // Reads the private mRecorders list through reflection, so renaming that field breaks this
        // helper.
        Field f = MLNSession.class.getDeclaredField("mRecorders");
        f.setAccessible(true);
        return (List<EventRecorder>) f.get(session);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // The null target means only static fields can be set; getDeclaredField throws if the name
        // does not exist.
        f.set(null, value);
    }

    private static boolean logged(String tag, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            boolean all = true;
            // All parts must appear in the same log message; matches spread over several messages
            // do not count.
            for (String part : parts) all &= item.msg.contains(part);
            if (all) return true;
        }
        return false;
    }

    /**
     * A Clock whose time the tests move by changing millis directly.
     */
    private static class TestClock implements Clock {
        long millis;

        TestClock(long millis) {
            this.millis = millis;
        }

        @Override public long timestamp() {
            return millis;
        }

        @Override public long seconds() {
            // Integer division truncates, so 1999 ms gives 1 second.
            return millis / 1000;
        }

        @Override public DateTime now() {
            return TimeUtils.millisToUtcDateTime(millis);
        }
    }
}
