/*
 * Binds the notification settings screen to a NotificationSettingsPresenter that it gets from the
 * host activity through Callbacks. The presenter is attached in onStart and detached in onStop,
 * and in between it drives the view through the NotificationSettingsView methods. The news switch
 * opts the push token in or out and then tells the presenter, and each location row sets that
 * channel's user notification. The sound and vibrate switches write their preferences directly.
 * The updatingViews flag keeps changes made by code from being taken as user input.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.presenter.NotificationSettingsPresenter;
import com.obdaro.android.mln.app.presenter.NotificationSettingsPresenter.WeatherAlertLocation;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Notification settings: the breaking news opt-in (subscribes or unsubscribes this device's push
 * token), the weather alert locations (each subscribes or unsubscribes its weather channel), adding a
 * location, and the sound and vibration of notifications.
 */
public class NotificationSettingsFragment extends Fragment
        implements NotificationSettingsPresenter.NotificationSettingsView {
    public static final String TAG = NotificationSettingsFragment.class.getSimpleName();

    public interface Callbacks {
        NotificationSettingsPresenter getNotificationPresenter();

        void onAddChannelRequested();
    }

    private NotificationSettingsPresenter presenter;
    private View newsSection;
    private SwitchCompat newsSwitch;
    private View weatherSection;
    private LinearLayout locationList;
    private View alertOptions;
    private SwitchCompat soundSwitch;
    private SwitchCompat vibrateSwitch;
    /**
     * Set while the presenter changes the news switch, so the change listener can tell updates
     * made by code from user taps.
     */
    private boolean updatingViews = false;

    public static NotificationSettingsFragment newInstance() {
        return new NotificationSettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_notification_settings, container, false);
        newsSection = view.findViewById(R.id.notification_news_section);
        newsSwitch = (SwitchCompat) view.findViewById(R.id.notification_news_switch);
        weatherSection = view.findViewById(R.id.notification_weather_section);
        locationList = (LinearLayout) view.findViewById(R.id.notification_weather_locations);
        alertOptions = view.findViewById(R.id.notification_alert_options);
        soundSwitch = (SwitchCompat) view.findViewById(R.id.notification_sound_switch);
        vibrateSwitch = (SwitchCompat) view.findViewById(R.id.notification_vibrate_switch);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(inflater.getContext());
        // Sound and vibration are read straight from preferences rather than from the presenter,
        // and default to on when they were never set.
        soundSwitch.setChecked(prefs.getBoolean(PushUtils.SETTING_SOUND, true));
        vibrateSwitch.setChecked(prefs.getBoolean(PushUtils.SETTING_VIBRATE, true));

        newsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updatingViews) {
                    onNewsAlertsChanged(isChecked);
                }
            }
        });
        final CompoundButton.OnCheckedChangeListener optionListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // One listener serves both switches; which switch fired decides the preference
                // key.
                final String key = buttonView == soundSwitch ? PushUtils.SETTING_SOUND : PushUtils.SETTING_VIBRATE;
                MobileLocalNews.getSharedPreferences(buttonView.getContext()).edit().putBoolean(key, isChecked).apply();
            }
        };
        soundSwitch.setOnCheckedChangeListener(optionListener);
        vibrateSwitch.setOnCheckedChangeListener(optionListener);
        view.findViewById(R.id.notification_add_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCallbacks().onAddChannelRequested();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.notification_settings_title);
        // The presenter is fetched once the activity exists, which is before onStart attaches this
        // view to it.
        presenter = getCallbacks().getNotificationPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter may call the view methods only between this attach and detatchView in
        // onStop, while the views exist.
        presenter.attachView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.detatchView();
    }

    @Override
    public void setAlertOptionsEnabled(boolean enabled) {
        alertOptions.setEnabled(enabled);
        soundSwitch.setEnabled(enabled);
        vibrateSwitch.setEnabled(enabled);
    }

    @Override
    public void setWeatherLocations(List<WeatherAlertLocation> locations) {
        // The list is rebuilt from scratch on each call. Each row carries its channel id as its
        // tag, and a location whose push is not enabled shows the user's choice but cannot be
        // toggled.
        locationList.removeAllViews();
        final Context context = locationList.getContext();
        final int padding = getResources().getDimensionPixelSize(R.dimen.settings_row_padding);
        for (final WeatherAlertLocation location : locations) {
            final SwitchCompat row = new SwitchCompat(context);
            row.setText(location.getName());
            row.setTag(location.getChannelId());
            row.setPadding(padding, padding, padding, padding);
            row.setChecked(location.isUserPush());
            row.setEnabled(location.isPushEnabled());
            row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked runs before this listener is set, so building the rows reports
                    // nothing. Only later toggles reach the presenter for that channel id.
                    if (!updatingViews) {
                        presenter.setUserNotification(location.getChannelId(), isChecked);
                    }
                }
            });
            locationList.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void setNewsAlertsEnabled(boolean enabled) {
        // The listener fires synchronously inside setChecked; without the flag, the presenter's
        // own update would opt the device in or out again.
        updatingViews = true;
        newsSwitch.setChecked(enabled);
        updatingViews = false;
    }

    @Override
    public void enableNewsPushSettings(boolean enabled) {
        newsSection.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void enableWeatherLocationSettings(boolean enabled) {
        weatherSection.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The push opt-in or opt-out runs first, and then the presenter records the new choice.
     */
    private void onNewsAlertsChanged(boolean enabled) {
        final Context context = getActivity();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        final MLNSession session = MLNSession.getExistingInstance(context);
        if (enabled) {
            PushUtils.optIn(prefs, context, session);
        } else {
            PushUtils.optOut(prefs, context, session);
        }
        presenter.setNewsAlertsEnabled(enabled);
    }

    private Callbacks getCallbacks() {
        final Activity activity = getActivity();
        // Fails fast with IllegalStateException if the host does not implement Callbacks. It is
        // also used from the add-location click, while the fragment is attached.
        Preconditions.checkState(activity instanceof Callbacks,
                "Activity must implement NotificationSettingsFragment.Callbacks");
        return (Callbacks) activity;
    }
}
