package com.obdaro.android.mln;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import backend.LocalBackend;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.uri.MlnUris;

import host.AppStart;

import java.util.List;

import rx.Observable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app against the local backend stand-in, from its start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One backend serves every test of a class, so a test that stops it must start it again before
     * it ends, or the later tests find nothing listening.
     */
    protected static LocalBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started before any test so that the app's first loads already reach it.
        backend = LocalBackend.startForApp();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Robolectric creates the application anew for each test but statics stay: as in a new process, the next
     * test's app sets up Picasso again and loads again from its start.
     */
    @After
    public void endProcess() throws Exception {
        // The activities are ended before the statics beneath them are cleared.
        AppStart.endActivities();
        // The field is private, so it is cleared by reflection. Its name must match the library's
        // own field, or getDeclaredField throws NoSuchFieldException and every test fails here.
        java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        java.lang.reflect.Field loaded = MobileLocalNews.class.getDeclaredField("loadingComplete");
        loaded.setAccessible(true);
        // Back to false so that the next launch goes through loading again instead of taking the
        // app as loaded.
        loaded.set(null, false);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher and follows it until an activity of the given class shows. */
    protected static <T extends Activity> T launch(Class<T> until) throws Exception {
        // The same intent a launcher sends. NEW_TASK is needed because it is started from the
        // application context, not from an activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), RouterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return until.cast(AppStart.run(app(), main, until, 30_000));
    }

    /** Hands an mln:// link to RouterActivity, as a notification does, and follows the app until {@code until} shows. */
    protected static <T extends Activity> T open(String link, Class<T> until) throws Exception {
        // "test" is the launch reason the intent carries.
        Intent intent = new RouterActivity.IntentBuilder(System.currentTimeMillis())
                .setUri(MlnUris.parseUri(link), "test").createIntent(app());
        return until.cast(AppStart.run(app(), intent, until, 30_000));
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // On timeout this returns without failing, so callers assert the condition themselves
        // afterwards.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Lets background threads progress between runs of the looper.
            Thread.sleep(50);
        }
        // Runs what was posted after the condition turned true. This is the only run when the
        // condition already holds at the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type in the tree, null if none. */
    protected static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, the root included.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every view of the type in the tree, added to {@code into}. */
    protected static <T extends View> List<T> all(View v, Class<T> cls, List<T> into) {
        // Parents come before their children. Adds to into and never clears it.
        if (cls.isInstance(v)) into.add(cls.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, into);
        return into;
    }

    protected static <T> List<T> all(Observable<T> o) {
        // Blocks until the observable completes, so one that never completes hangs the test. An
        // empty one gives an empty list, and an error is thrown here.
        return o.toList().toBlocking().single();
    }
}
