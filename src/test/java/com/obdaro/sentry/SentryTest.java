/*
 * Checks crash reporting through SentryManager by calling the main thread's uncaught exception
 * handler directly and reading the JSON events that the local backend records. A @Before method
 * resets static fields by reflection so each test configures reporting as on a fresh start, and
 * the second test calls it again to stage restarts within one test. An event that cannot be sent
 * stays as a file in the cache directory and is sent once reporting is configured again. One the
 * server refuses is deleted without being counted.
 */
package com.obdaro.sentry;

import android.os.Looper;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.tools.data.CacheUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import rx.exceptions.CompositeException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SentryTest extends AppTest {
    /** The SENTRY_V2_DSN of the sample settings. */
    private static final String DSN = "https://samplenews@sentry.backend.local/1479";

    /** Robolectric keeps statics from test to test: each test starts as a new app process. */
    @Before
    public void newProcess() throws Exception {
        set(MobileLocalNews.class, "loadingComplete", false);
        set(SentryManager.class, "INSTANCE", null);
        set(SentryManager.class, "sessionRecorder", null);
    }

    @Test
    public void aCrashOnTheMainThreadReachesTheSettingsDsnNamingTheExceptionAndTheApp() throws Exception {
        // Launching lets the app configure reporting from its settings, and the report count is
        // taken afterwards, so only reports from the crash are counted.
        launch(HomeScreenActivity.class);
        final int reports = backend.errorReports.size();

        // A cause is nested, so the event lists two exception entries.
        crashMainThread(new IllegalStateException("boom", new NumberFormatException("For input string: \"x\"")));
        idleUntil(() -> backend.errorReports.size() > reports);

        JsonObject event = last();
        assertEquals("fatal", event.get("level").getAsString());
        assertEquals("java.lang.IllegalStateException: boom", event.get("message").getAsString());
        assertEquals(Arrays.asList("NumberFormatException", "IllegalStateException"), types(event)); // cause first
        JsonObject tags = event.getAsJsonObject("tags");
        assertEquals("1479", tags.get("AppId").getAsString());
        assertEquals("SampleNews", tags.get("AppName").getAsString());
        assertEquals("v4.21.0.4", event.get("release").getAsString());
        // the breadcrumbs of the session that was running
        assertTrue(event.getAsJsonObject("extra").get("Screen").toString().contains("Loading Screen"));
    }

    @Test
    public void anEventThatCannotBeSentIsKeptForTheNextStartAndARefusedOneIsDropped() throws Exception {
        // The interceptor reads the flag on each request, so sends fail with IOException while it
        // is true and go through once it is cleared.
        final AtomicBoolean offline = new AtomicBoolean(true);
        OkHttpClient network = ((MobileLocalNews) app()).buildHttpClient().addInterceptor(chain -> {
            if (offline.get()) throw new IOException("offline");
            return chain.proceed(chain.request());
        }).build();
        // The directory that holds events not yet sent.
        final File stored = CacheUtils.getCacheDir(app(), "sentry");
        final int reports = backend.errorReports.size();

        SentryManager.configureSentry(Sentry.Config.create(DSN, stored), network);
        crashMainThread(new IllegalStateException("while offline"));
        // The crash left one stored event, and nothing reached the backend.
        assertEquals(1, stored.list().length);
        assertEquals(reports, backend.errorReports.size());

        // Resets the statics as for a new start; reconfiguring with the network back sends the
        // stored event and removes its file.
        newProcess();
        offline.set(false);
        SentryManager.configureSentry(Sentry.Config.create(DSN, stored), network);
        idleUntil(() -> stored.list().length == 0);
        assertEquals(reports + 1, backend.errorReports.size());
        assertEquals("java.lang.IllegalStateException: while offline", last().get("message").getAsString());

        newProcess();
        // With a key the backend refuses, the event is still posted, then its file is removed and
        // no report is added.
        SentryManager.configureSentry(Sentry.Config.create("https://wrongkey@sentry.backend.local/1479", stored), network);
        int calls = backend.calls.size();
        crashMainThread(new IllegalStateException("refused"));
        idleUntil(() -> stored.list().length == 0);
        assertEquals(0, stored.list().length);
        // Only calls made after the crash are checked; the path carries the project number from
        // the DSN.
        assertTrue(backend.calls.subList(calls, backend.calls.size()).toString().contains("POST sentry.backend.local/api/1479/store/"));
        assertEquals(reports + 1, backend.errorReports.size());
    }

    @Test
    public void anRxCompositeErrorIsReportedWithEachOfItsExceptions() throws Exception {
        // Configured directly, without launching a screen.
        OkHttpClient network = ((MobileLocalNews) app()).buildHttpClient().build();
        SentryManager.configureSentry(Sentry.Config.create(DSN, CacheUtils.getCacheDir(app(), "sentry")), network);
        final int reports = backend.errorReports.size();

        crashMainThread(new CompositeException(new IOException("first"),
                new IllegalStateException("second", new NumberFormatException("third"))));
        idleUntil(() -> backend.errorReports.size() > reports);

        JsonObject event = last();
        assertEquals(Arrays.asList("NumberFormatException", "IllegalStateException", "IOException", "CompositeException"),
                types(event));
        // Each member of the composite gets its index as a prefix, so the innermost cause,
        // "third", comes before "[1] second" and "[0] first".
        assertEquals(Arrays.asList("third", "[1] second", "[0] first"), values(event).subList(0, 3));
    }

    /** What the platform does with an exception the main thread doesn't catch. */
    private static void crashMainThread(Throwable crash) {
        // Hands the exception to the main thread's handler without throwing it, so the test thread
        // keeps running.
        Thread main = Looper.getMainLooper().getThread();
        main.getUncaughtExceptionHandler().uncaughtException(main, crash);
    }

    private static JsonObject last() {
        // Reports are appended, so the last one is the newest.
        return backend.errorReports.get(backend.errorReports.size() - 1);
    }

    private static List<String> types(JsonObject event) {
        return field(event, "type");
    }

    private static List<String> values(JsonObject event) {
        return field(event, "value");
    }

    /**
     * Reads exception.values in the event's order; getAsString throws if an entry lacks the field.
     */
    private static List<String> field(JsonObject event, String name) {
        List<String> result = new ArrayList<>();
        JsonArray values = event.getAsJsonObject("exception").getAsJsonArray("values");
        for (JsonElement value : values) result.add(value.getAsJsonObject().get(name).getAsString());
        return result;
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // A null target sets the static field, which is why set only works on static members.
        f.set(null, value);
    }
}
