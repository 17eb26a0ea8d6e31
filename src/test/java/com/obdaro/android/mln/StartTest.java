/*
 * Robolectric tests that drive the app's start: a launch against the local backend, a load that
 * fails and is retried from its error dialog, RouterActivity opening a link or quitting, and an
 * expired session that sends the home screen back to loading. The tests share the backend and the
 * static loading state of MobileLocalNews, which they inherit through AppTest. The helpers drain
 * the shadow application's queue of started intents. That way each assertion sees only what the
 * step under test started.
 */
package com.obdaro.android.mln;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.uri.MlnUris;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void launcherLoadsTheAppAndOpensTheHomeScreen() throws Exception {
        HomeScreenActivity home = launch(HomeScreenActivity.class);

        assertTrue(MobileLocalNews.isLoadingComplete());
        // The settings archive for app 1479 must have been fetched. The check looks for its path
        // in the string form of every call the backend recorded.
        assertTrue(backend.calls.toString().contains("settingscdn.obdaro.com/1479/4000/android/settings.gz"));
        assertTrue(!home.isFinishing());
    }

    @Test
    public void withTheBackendDownLoadingEndsOnItsErrorDialogAndRetryGoesOnToTheHomeScreen() throws Exception {
        // The port is read before the backend stops so that it can later restart on the same URL
        // the app already points at.
        int port = URI.create(backend.url()).getPort();
        backend.stop();
        AppLoadingActivity loading = launch(AppLoadingActivity.class);
        // The dialog comes from work that finishes later, so the looper is idled until the loading
        // screen has shown one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // With the backend down, loading must stop at the dialog and not mark itself complete.
        assertFalse(MobileLocalNews.isLoadingComplete());

        backend.start(port); // the backend can be reached again
        // The retry button runs the load again, now against the restarted backend, and the loading
        // screen then finishes.
        error.findViewById(R.id.retry_button).performClick();
        idleUntil(loading::isFinishing);
        assertFalse(error.isShowing());
        assertTrue(MobileLocalNews.isLoadingComplete());
        // The loading screen reports RESULT_OK to its caller and then starts the home screen among
        // the activities drained by started().
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        assertTrue(started().contains(HomeScreenActivity.class.getName()));
    }

    @Test
    public void routerOpensTheScreensOfALinkUnderTheHomeScreenAndNothingWhenToldToQuit() {
        // The link names category 10, subcategory 100 and article local-1001, with "Council news"
        // as its launch reason.
        Intent link = new RouterActivity.IntentBuilder(1L)
                .setUri(MlnUris.parseUri("mln://local/nav/10/100/local-1001"), "Council news").createIntent(app());
        Robolectric.buildActivity(RouterActivity.class, link).create();
        // The queue yields three intents in this order: the article, then its category, then the
        // home screen under them.
        Intent article = shadowOf(app()).getNextStartedActivity();
        assertEquals("Council news", RouterActivity.getLaunchReason(article));
        assertEquals(ViewArticleStreamSetActivity.class.getName(), article.getComponent().getClassName());
        Intent category = shadowOf(app()).getNextStartedActivity();
        assertEquals(ViewCategoryActivity.class.getName(), category.getComponent().getClassName());
        assertTrue(String.valueOf(category.getSerializableExtra("ViewCategoryActivity.EXTRA_TARGET_URI"))
                .startsWith("MlnNavUri{categoryId=10, subcategoryId=100"));
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        // Only the article intent carries the launch reason, and the home screen gets none.
        assertNull(RouterActivity.getLaunchReason(home));
        // Nothing beyond those three intents was started.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A quit intent makes the router start nothing at all.
        Robolectric.buildActivity(RouterActivity.class, RouterActivity.newQuitIntent(app())).create();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anExpiredScreenReloadsTheAppThenReopensQuitsOrLoadsAgainByTheLoadingResult() throws Exception {
        MobileLocalNews mln = (MobileLocalNews) app();
        // Settings are loaded synchronously and loading is marked complete, so the home screen can
        // be built directly without the loading screen.
        mln.setAppContent(mln.updateAppSettings().toBlocking().first());
        mln.setLoadingComplete();
        MobileLocalNews.getSharedPreferences(app()).edit() // the tester's 5 s session timeout
                .putBoolean(app().getString(R.string.PREFS_TESTER_OVERRIDE_SESSION_TIMEOUT), true).apply();
        // The session starts here, so the 5,100 ms sleep puts it 100 ms past the 5 s tester
        // timeout, and every later home screen finds it expired.
        MLNSession.getNewInstance(app());
        Thread.sleep(5_100);

        // Each call builds a fresh home screen. RESULT_OK reopens the home screen, any other code
        // such as 42 quits through the router, and RESULT_CANCELED loads again with the home
        // intent as referrer.
        assertEquals(HomeScreenActivity.class.getName(), reloadThenResult(Activity.RESULT_OK).getComponent().getClassName());
        Intent quit = reloadThenResult(42); // the user left the loading screen
        assertEquals(RouterActivity.class.getName(), quit.getComponent().getClassName());
        assertTrue(quit.getBooleanExtra("RouterActivity.EXTRA_QUIT_APP", false));
        Intent again = reloadThenResult(Activity.RESULT_CANCELED);
        assertEquals(AppLoadingActivity.class.getName(), again.getComponent().getClassName());
        Intent referring = again.getParcelableExtra("AppLoadingActivity.EXTRA_REFERRING_INTENT");
        assertEquals(HomeScreenActivity.class.getName(), referring.getComponent().getClassName());
    }

    /** Opens the home screen in the expired session: it reloads the app; returns what it starts on the result. */
    private static Intent reloadThenResult(int resultCode) {
        while (shadowOf(app()).getNextStartedActivityForResult() != null) ; // what earlier screens started
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        // setup() runs the home screen through create, start and resume. Because the session has
        // expired, it starts AppLoadingActivity for a result.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, HomeScreenActivity.newIntent(app())).setup().get();
        Intent reload = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AppLoadingActivity.class.getName(), reload.getComponent().getClassName());
        // The result is handed back as if the loading screen had finished. The home screen
        // finishes whatever the code, and what it starts next depends on that code.
        shadowOf(home).receiveResult(reload, resultCode, null);
        assertTrue(home.isFinishing());
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Drains the started-intent queue and returns each class name in queue order. Afterwards the
     * queue is empty.
     */
    private static List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }
}
