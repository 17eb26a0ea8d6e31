/*
 * Checks the tester login screen. An e-mail and password ask the backend for the apps tied to that
 * account. Choosing one from the autocomplete field sets and saves that app's id, finishes the
 * screen and starts the chosen app, which loads that app's settings. An empty password is refused
 * without any request; unknown credentials show an error and bring the form back.
 */
package com.obdaro.android.mln.tester;

import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.HomeScreenActivity;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.application.MobileLocalNews;

import host.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TesterTest extends AppTest {

    @Test
    public void aKnownTesterSeesTheAccountsAppsAndPickingOneLoadsThatApp() throws Exception {
        MobileLocalNews mln = (MobileLocalNews) app();
        // Set to a different id first, so the switch to 1479 is visible.
        mln.setAppId("1042"); // the app the tester had open before
        TesterLoginActivity login = Robolectric.setupActivity(TesterLoginActivity.class);
        logIn(login, "tester@samplenews.example", "sample-tester");
        // The app list arrives from the backend later, so the test polls until the adapter has
        // entries.
        idleUntil(() -> apps(login) != null && apps(login).getAdapter().getCount() > 0);
        assertEquals(1, apps(login).getAdapter().getCount());
        assertEquals("Sample News", apps(login).getAdapter().getItem(0).toString());

        // Typing the app's name and pressing Done picks the matching app.
        apps(login).setText("Sample");
        apps(login).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(login.isFinishing());
        assertEquals("1479", MobileLocalNews.getAppId());
        // The id is changed for the running app and is also saved.
        assertEquals("1479", mln.getSavedAppId().get());
        HomeScreenActivity home = (HomeScreenActivity)
                AppStart.run(app(), shadowOf(app()).getNextStartedActivity(), HomeScreenActivity.class, 30_000);
        // The settings request path carries the chosen app id.
        assertTrue(backend.calls.toString().contains("settingscdn.obdaro.com/1479/4000/android/settings.gz"));
        assertEquals("Sample News", home.getTitle().toString());
    }

    @Test
    public void anUnknownTesterOrMissingPasswordGetsAnErrorAndTheLoginFormBack() throws Exception {
        TesterLoginActivity login = Robolectric.setupActivity(TesterLoginActivity.class);
        TextView error = (TextView) login.findViewById(R.id.tester_login_error);
        logIn(login, "tester@samplenews.example", "");
        assertEquals("Enter your e-mail and password", error.getText().toString());
        // The empty password is caught before any request reaches /mln_apps/.
        assertEquals(0, backend.count("/mln_apps/.*"));

        logIn(login, "nobody@samplenews.example", "guess");
        // The form is hidden while the request is in flight.
        assertFalse(login.findViewById(R.id.tester_login_form).isShown());
        idleUntil(error::isShown);
        assertEquals("Login failed: unknown e-mail or wrong password", error.getText().toString());
        assertTrue(login.findViewById(R.id.tester_login_form).isShown());
        // Exactly one account lookup was made for the failed login.
        assertEquals(1, backend.count("/mln_apps/1/get_apps_for_email"));
    }

    private static AutoCompleteTextView apps(TesterLoginActivity login) {
        return (AutoCompleteTextView) login.findViewById(R.id.enter_app_name);
    }

    private static void logIn(TesterLoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.tester_email)).setText(email);
        ((EditText) login.findViewById(R.id.tester_password)).setText(password);
        login.findViewById(R.id.tester_login_button).performClick();
    }
}
