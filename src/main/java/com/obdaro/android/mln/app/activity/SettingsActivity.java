/*
 * Hosts the app's settings screens in one fragment container, picking which screen to show from
 * launch extras and answering the fragments' callbacks. onCreate builds a settings presenter and a
 * notification presenter from static MobileLocalNews getters. On a fresh start it reads the intent
 * to choose a fragment tag and passes it to initializeFragment. Notification settings and weather
 * search are pushed on the back stack, and both the up button and the back key pop that stack
 * before finishing. Channels found by the search fragment go to the notification presenter.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.NotificationSettingsFragment;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment;
import com.obdaro.android.mln.app.presenter.NotificationSettingsPresenter;
import com.obdaro.android.mln.app.presenter.SettingsPresenter;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class SettingsActivity extends MLNBaseActivity
        implements NotificationSettingsFragment.Callbacks,
        SettingsFragment.Callbacks,
        WeatherSearchFragment.OnChannelFoundListener {

    public static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * These tags serve as fragment tags, as back stack names and, through SettingType, as values
     * of EXTRA_LAUNCH_FRAGMENT.
     */
    private static final String FRAGMENT_SETTINGS = TAG + ".FRAGMENT_SETTINGS";
    private static final String FRAGMENT_NOTIFICATION_SETTINGS = TAG + ".FRAGMENT_NOTIFICATION_SETTINGS";
    private static final String FRAGMENT_ADVANCED_SETTINGS = TAG + ".FRAGMENT_ADVANCED_SETTINGS";
    private static final String FRAGMENT_SEARCH = TAG + ".FRAGMENT_SEARCH";

    public static final String EXTRA_NOTIFICATION_SETTINGS = TAG + ".EXTRA_NOTIFICATION_SETTINGS";
    /**
     * Holds a SettingType's tag; when non-empty it takes priority over EXTRA_NOTIFICATION_SETTINGS
     * in onCreate.
     */
    private static final String EXTRA_LAUNCH_FRAGMENT = TAG + ".EXTRA_LAUNCH_FRAGMENT";

    private NotificationSettingsPresenter notificationPresenter;
    private SettingsPresenter settingsPresenter;

    /**
     * A true flag opens notification settings and false opens general settings, because this
     * intent sets no launch-fragment extra.
     */
    public static Intent getLaunchIntent(Context context, boolean showNotificationSettings) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION_SETTINGS, showNotificationSettings);
        return intent;
    }

    /**
     * Example: settingsIntent(ctx, SettingType.TEST_APP) stores FRAGMENT_ADVANCED_SETTINGS, so
     * onCreate shows an AdvancedSettingsFragment.
     */
    public static Intent settingsIntent(Context context, SettingType settingsType) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(EXTRA_LAUNCH_FRAGMENT, settingsType.tag);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if the base class already chose to finish, skipping layout, presenter and
        // fragment setup.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_settings);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // Only a stored opt-in status of exactly 1 counts as enabled; any other value starts the
        // notification presenter disabled.
        boolean isEnabled = Persistence.getUserOptInStatus(prefs) == 1;

        settingsPresenter = new SettingsPresenter(MobileLocalNews.getSettingRetriever(),
                                                  MobileLocalNews.getPushModule(),
                                                  MobileLocalNews.getWeatherModule(),
                                                  MLNSession.getExistingInstance(this).inDebugMode());

        MLNSession session = MLNSession.getExistingInstance(this);
        notificationPresenter = new NotificationSettingsPresenter(
                MobileLocalNews.getWeatherModule(),
                MobileLocalNews.getPushModule(),
                isEnabled, session.inDebugMode());

        // Presenters are rebuilt on every creation, but fragments are added only on first
        // creation, since the FragmentManager restores existing ones after recreation and adding
        // again would duplicate them.
        if (savedInstanceState == null) {
            String fragmentTag = null;
            boolean showNotificationSettings = false;
            Intent intent = getIntent();
            if (intent != null) {
                fragmentTag = intent.getStringExtra(EXTRA_LAUNCH_FRAGMENT);
                showNotificationSettings = intent.getBooleanExtra(EXTRA_NOTIFICATION_SETTINGS,
                        false);
            }
            // Example: getLaunchIntent(ctx, true) leaves the launch extra null, so the tag becomes
            // FRAGMENT_NOTIFICATION_SETTINGS; with false it becomes FRAGMENT_SETTINGS.
            if (Strings.isNullOrEmpty(fragmentTag)) {
                fragmentTag = showNotificationSettings ? FRAGMENT_NOTIFICATION_SETTINGS :
                        FRAGMENT_SETTINGS;
            }
            initializeFragment(fragmentTag);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like back: it pops a pushed fragment first and finishes only when nothing is
            // left to pop.
            if (!(getFragmentManager().popBackStackImmediate())) {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!(getFragmentManager().popBackStackImmediate())) {
            super.onBackPressed();
        }
    }

    @Override
    public NotificationSettingsPresenter getNotificationPresenter() {
        return notificationPresenter;
    }

    @Override
    public void onAddChannelRequested() {
        FragmentManager fm = getFragmentManager();
        // A repeated request while a search fragment is present does nothing, so only one search
        // fragment exists at a time.
        Fragment searchFrag = fm.findFragmentByTag(FRAGMENT_SEARCH);
        if (searchFrag == null) {
            // Added with no container view and pushed on the back stack, so back or
            // onChannelSearchComplete removes it.
            searchFrag = WeatherSearchFragment.newInstance(true);
            getFragmentManager().beginTransaction()
                    .add(searchFrag, FRAGMENT_SEARCH)
                    .addToBackStack(FRAGMENT_SEARCH)
                    .commit();
        }
    }

    @Override
    public SettingsPresenter getSettingsPresenter() {
        return settingsPresenter;
    }

    @Override
    public void openNotificationSettings() {
        NotificationSettingsFragment fragment = NotificationSettingsFragment.newInstance();
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_NOTIFICATION_SETTINGS)
                .addToBackStack(FRAGMENT_NOTIFICATION_SETTINGS)
                .commit();
    }

    @Override
    public void onChannelFound(WeatherContentChannel channel) {
        // Each found channel goes to the presenter; closing the search fragment is left to
        // onChannelSearchComplete.
        notificationPresenter.addLocation(channel);
    }

    @Override
    public void onChannelSearchComplete() {
        // Unlike the popBackStackImmediate calls used for navigation, this pop is scheduled and
        // runs later.
        getFragmentManager().popBackStack();
    }

    /**
     * Maps a tag to a new fragment; any unknown tag makes checkState throw IllegalStateException.
     * The first fragment is not put on the back stack, so popping fails and back finishes the
     * activity.
     */
    private void initializeFragment(final String fragmentTag) {
        final FragmentManager fragMan = getFragmentManager();
        Fragment fragment = null;
        if (FRAGMENT_SETTINGS.equals(fragmentTag)) {
            fragment = SettingsFragment.newInstance();
        } else if (FRAGMENT_NOTIFICATION_SETTINGS.equals(fragmentTag)) {
            fragment = NotificationSettingsFragment.newInstance();
        } else if (FRAGMENT_ADVANCED_SETTINGS.equals(fragmentTag)) {
            fragment = new AdvancedSettingsFragment();
        }
        Preconditions.checkState(fragment != null, "Unsupported settings fragment tag " + fragmentTag);

        fragMan.beginTransaction().replace(R.id.fragment_container, fragment, fragmentTag).commit();
    }

    /**
     * Lets callers of settingsIntent name a screen without reaching the private tag constants.
     */
    public enum SettingType {
        SETTINGS(FRAGMENT_SETTINGS),
        NOTIFICATIONS(FRAGMENT_NOTIFICATION_SETTINGS),
        TEST_APP(FRAGMENT_ADVANCED_SETTINGS);

        private final String tag;

        SettingType(String tag) {
            this.tag = tag;
        }
    }
}
