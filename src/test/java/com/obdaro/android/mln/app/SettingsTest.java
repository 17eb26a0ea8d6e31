/*
 * Drives the settings screen against the test backend and checks its effects there rather than
 * only on screen. The notification switches and added weather locations are judged by which push
 * topics the backend then holds for the device's push token. The session's debug mode is judged by
 * which entries the screen shows and by the debug and tester screens those entries open. Each step
 * waits with idleUntil on a condition, because the subscriptions and lists only change some time
 * after the click.
 */
package com.obdaro.android.mln.app;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.obdaro.android.mln.AppTest;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import host.AppStart;

import org.junit.Test;

import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * backend and idleUntil are neither declared nor statically imported here, so they come from
 * AppTest.
 */
public class SettingsTest extends AppTest {

    @Test
    public void notificationSettingsSubscribeAndUnsubscribeNewsAndAWeatherLocationAtTheBackend() throws Exception {
        SettingsActivity settings = open(SettingsActivity.getLaunchIntent(app(), false));
        settings.findViewById(R.id.settings_notifications).performClick();
        // The click only swaps the notifications content in later, so the news switch is looked up
        // after it exists.
        idleUntil(() -> settings.findViewById(R.id.notification_news_switch) != null);
        // The token is read once; the backend keeps subscriptions per token, and
        // subscriptions(token) reads them.
        String token = MobileLocalNews.getPushModule().getGcmPushToken().get();
        SwitchCompat news = (SwitchCompat) settings.findViewById(R.id.notification_news_switch);
        assertFalse(news.isChecked());
        assertFalse(settings.findViewById(R.id.notification_sound_switch).isEnabled()); // no alerts, no alert options

        // Turning news on subscribes the "general" topic, records the opt-in in shared preferences
        // and enables the sound option.
        news.performClick();
        idleUntil(() -> subscriptions(token).contains("general"));
        assertEquals(PushUtils.OPTED_IN, Persistence.getUserOptInStatus(MobileLocalNews.getSharedPreferences(app())));
        assertTrue(settings.findViewById(R.id.notification_sound_switch).isEnabled());
        // The second click turns news off again; the wait ends only once "general" is gone from
        // the backend.
        news.performClick();
        idleUntil(() -> !subscriptions(token).contains("general"));
        assertFalse(subscriptions(token).contains("general"));

        // A location that has alerts is subscribed as soon as it is added, and its switch's tag is
        // the topic name.
        addNearbyLocation(settings, "Asheville, NC");
        idleUntil(() -> subscriptions(token).contains("wx-28801"));
        LinearLayout locations = (LinearLayout) settings.findViewById(R.id.notification_weather_locations);
        SwitchCompat asheville = (SwitchCompat) locations.findViewWithTag("wx-28801");
        assertEquals("Asheville, NC", asheville.getText().toString());
        assertTrue(asheville.isChecked());
        assertTrue(settings.findViewById(R.id.notification_sound_switch).isEnabled());

        // With news already off, unchecking the only subscribed location leaves no alerts, so the
        // sound option is disabled again.
        asheville.performClick();
        idleUntil(() -> !subscriptions(token).contains("wx-28801"));
        assertFalse(subscriptions(token).contains("wx-28801"));
        assertFalse(((SwitchCompat) locations.findViewWithTag("wx-28801")).isChecked());
        assertFalse(settings.findViewById(R.id.notification_sound_switch).isEnabled());

        // The push request count is taken before the next add, so an unchanged count proves that
        // adding a location without alerts sends nothing.
        int pushCalls = backend.count("/push/.*");
        addNearbyLocation(settings, "Swannanoa, NC"); // a location without weather alerts
        assertFalse(((SwitchCompat) locations.findViewWithTag("wx-28778")).isEnabled());
        assertFalse(((SwitchCompat) locations.findViewWithTag("wx-28778")).isChecked());
        assertEquals(pushCalls, backend.count("/push/.*"));
    }

    /** "Add a location", then picks the named one of the locations it offers near the device. */
    private static void addNearbyLocation(SettingsActivity settings, String name) throws Exception {
        // The wait needs all three: the search fragment added, its dialog created, and at least
        // one nearby location in the suggestions.
        settings.findViewById(R.id.notification_add_location).performClick();
        idleUntil(() -> search(settings) != null && search(settings).getDialog() != null
                && nearby(search(settings)).getAdapter().getCount() > 0);
        WeatherSearchFragment search = search(settings);
        // Each suggestion is compared by channel name; if none matches, nothing is selected and
        // the caller's later waits fail.
        for (int i = 0; i < nearby(search).getAdapter().getCount(); i++) {
            if (name.equals(((WeatherContentChannel) nearby(search).getAdapter().getItem(i)).getName())) {
                search.onItemClick(null, null, i, i); // as the list does when the location is tapped
            }
        }
        // Runs the work that the selection posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSessionsDebugModeOpensTheDebugScreenAndTheTesterSettings() throws Exception {
        // Debug mode is read when the screen opens, so after turning it on a new screen is opened
        // rather than the first one rechecked.
        SettingsActivity plain = open(SettingsActivity.getLaunchIntent(app(), false));
        assertFalse(plain.findViewById(R.id.settings_debug_info).isShown());
        assertFalse(plain.findViewById(R.id.settings_tester_settings).isShown());
        MLNSession.getExistingInstance(app()).setDebugMode(true);
        SettingsActivity settings = open(SettingsActivity.getLaunchIntent(app(), false));
        assertTrue(settings.findViewById(R.id.settings_debug_info).isShown());

        settings.findViewById(R.id.settings_tester_settings).performClick();
        // The tester entry starts another SettingsActivity, whose container holds the advanced
        // settings.
        SettingsActivity tester = open(shadowOf(app()).getNextStartedActivity());
        assertTrue(tester.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdvancedSettingsFragment);

        settings.findViewById(R.id.settings_debug_info).performClick();
        DebugActivity debug = open(shadowOf(app()).getNextStartedActivity());
        Switch debugMode = (Switch) debug.findViewById(R.id.debug_enabled_switch);
        Switch webViewDebugging = (Switch) debug.findViewById(R.id.webview_debug_switch);
        assertTrue(debugMode.isChecked());
        assertFalse(webViewDebugging.isChecked());
        assertTrue(((android.widget.TextView) debug.findViewById(R.id.debug_information)).getText().toString().contains("App Id: 1479"));

        // Each debug switch writes straight through, to the application and to the session.
        webViewDebugging.performClick();
        assertTrue(((MobileLocalNews) app()).getWebviewDebugEnable());
        debugMode.performClick();
        assertFalse(MLNSession.getExistingInstance(app()).inDebugMode());
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.app.Activity> T open(Intent intent) throws Exception {
        // The activity class comes from the intent's component, and T is whatever the caller
        // assigns it to, so a mismatch fails there with a ClassCastException.
        T activity = (T) AppStart.run(app(), intent, (Class<T>) Class.forName(intent.getComponent().getClassName()), 30_000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WeatherSearchFragment search(SettingsActivity settings) {
        // Null until the add-location click has added the fragment, which is why addNearbyLocation
        // checks for null first.
        return (WeatherSearchFragment) settings.getFragmentManager().findFragmentByTag("SettingsActivity.FRAGMENT_SEARCH");
    }

    private static AutoCompleteTextView nearby(WeatherSearchFragment search) {
        // Only valid once the fragment's dialog exists.
        return (AutoCompleteTextView) search.getDialog().findViewById(R.id.search_view);
    }

    private static Set<String> subscriptions(String token) {
        // A token that was never subscribed has no entry; an empty set lets callers call contains
        // in either case.
        Set<String> s = backend.subscriptions.get(token);
        return s == null ? Collections.<String>emptySet() : s;
    }
}
