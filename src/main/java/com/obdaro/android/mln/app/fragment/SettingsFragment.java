/*
 * Builds the settings screen and lets SettingsPresenter decide which rows appear, since the
 * fragment implements the presenter's view interface. The host activity must implement Callbacks.
 * It supplies the presenter in onActivityCreated and opens notification settings when asked.
 * Between onStart and onStop the presenter is attached and may call the hide, update and
 * debug-mode methods. User input flows the other way: picking a units radio button calls
 * presenter.setWeatherUnits. The updatingUnits flag stops selections made by the presenter from
 * being sent back to it. Contact support builds an email chooser from values in the app's
 * settings.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.SettingsActivity;
import com.obdaro.android.mln.app.presenter.SettingsPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Preconditions;

import java.util.Locale;

/**
 * The app's settings: notifications (opens NotificationSettingsFragment), weather units, contact
 * support, the app version and, in the session's debug mode, the debug information and tester
 * settings screens (the tester settings also in a TEST_MODE build).
 */
public class SettingsFragment extends Fragment implements SettingsPresenter.SettingsView {
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Contract the host activity must fulfil. getCallbacks checks it on every use and throws
     * IllegalStateException if the activity does not implement it.
     */
    public interface Callbacks {
        SettingsPresenter getSettingsPresenter();

        void openNotificationSettings();
    }

    /**
     * Null until onActivityCreated. The units listener checks for null because the radio buttons
     * exist from onCreateView onwards.
     */
    private SettingsPresenter presenter;
    private View notificationsRow;
    private View weatherSection;
    private RadioGroup unitsGroup;
    private View contactSupportRow;
    private View debugInfoRow;
    private View testerSettingsRow;
    private TextView poweredByView;
    /**
     * True only while updateSelectedUnits checks a button, so the checked-change listener can tell
     * a programmatic change from a user tap.
     */
    private boolean updatingUnits = false;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);
        notificationsRow = view.findViewById(R.id.settings_notifications);
        weatherSection = view.findViewById(R.id.settings_weather_section);
        unitsGroup = (RadioGroup) view.findViewById(R.id.settings_weather_units);
        contactSupportRow = view.findViewById(R.id.settings_contact_support);
        debugInfoRow = view.findViewById(R.id.settings_debug_info);
        testerSettingsRow = view.findViewById(R.id.settings_tester_settings);
        poweredByView = (TextView) view.findViewById(R.id.settings_powered_by);
        final TextView versionView = (TextView) view.findViewById(R.id.settings_version);
        // Shows the build's version name through a format string resource.
        versionView.setText(getString(R.string.settings_version_fmt, BuildConfig.VERSION_NAME));

        // Adds one radio button per Units constant, in declaration order. Each button carries its
        // constant as a tag, so the listener and updateSelectedUnits map between button and value
        // without an index table. IDs come from View.generateViewId because RadioGroup tracks the
        // checked button by ID.
        for (WeatherService.Units units : WeatherService.Units.values()) {
            final RadioButton button = new RadioButton(inflater.getContext());
            button.setId(View.generateViewId());
            button.setTag(units);
            button.setText(getUnitsLabel(units));
            unitsGroup.addView(button);
        }
        // RadioGroup fires this for programmatic check() calls too, hence the updatingUnits guard.
        // A cleared selection passes View.NO_ID, for which findViewById returns null, so nothing
        // is sent.
        unitsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final View checked = group.findViewById(checkedId);
                if (!updatingUnits && checked != null && presenter != null) {
                    presenter.setWeatherUnits((WeatherService.Units) checked.getTag());
                }
            }
        });
        notificationsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCallbacks throws if the host does not implement Callbacks.
                getCallbacks().openNotificationSettings();
            }
        });
        contactSupportRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSupport();
            }
        });
        debugInfoRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(DebugActivity.newIntent(getActivity()));
            }
        });
        testerSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SettingsActivity.settingsIntent(getActivity(), SettingsActivity.SettingType.TEST_APP));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.settings_title);
        // The presenter must be set here, before onStart calls attachView on it.
        presenter = getCallbacks().getSettingsPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // From here on the presenter may call the view methods below; the rows already exist
        // because onCreateView has run.
        presenter.attachView(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.detatchView();
    }

    @Override
    public void hidePushPreference() {
        notificationsRow.setVisibility(View.GONE);
    }

    @Override
    public void hideWeatherPreference() {
        weatherSection.setVisibility(View.GONE);
    }

    @Override
    public void hideContactSupportPreference() {
        contactSupportRow.setVisibility(View.GONE);
    }

    /**
     * Example: the presenter reports a unit, and findViewWithTag returns the button whose tag
     * equals it. check() then fires the listener, which sees updatingUnits as true and skips
     * setWeatherUnits, so no loop results. A unit without a button leaves the selection unchanged.
     */
    @Override
    public void updateSelectedUnits(WeatherService.Units units) {
        updatingUnits = true;
        final View button = unitsGroup.findViewWithTag(units);
        if (button != null) {
            unitsGroup.check(button.getId());
        }
        updatingUnits = false;
    }

    @Override
    public void hideDoappBranding(boolean hide) {
        poweredByView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * The debug info row follows the enabled flag only. In a TEST_MODE build the tester settings
     * row is shown even when enabled is false.
     */
    @Override
    public void setDebugMode(boolean enabled) {
        debugInfoRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
        testerSettingsRow.setVisibility(enabled || BuildConfig.TEST_MODE ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when the SUPPORT_EMAIL setting is absent. The subject is formatted from the
     * "name" setting, or the app_name string if that is absent, plus the version name. The
     * message/rfc822 type asks the chooser for email apps.
     */
    private void contactSupport() {
        final String supportEmail = MobileLocalNews.getSettingRetriever().getSettingForKey("SUPPORT_EMAIL").orNull();
        if (supportEmail != null) {
            ShareCompat.IntentBuilder.from(getActivity())
                    .addEmailTo(supportEmail)
                    .setType("message/rfc822")
                    .setSubject(getString(R.string.settings_support_subject,
                            MobileLocalNews.getSettingRetriever().getSettingForKey("name").or(getString(R.string.app_name)),
                            BuildConfig.VERSION_NAME))
                    .startChooser();
        }
    }

    /**
     * Capitalises the constant's name. For example, a constant named METRIC becomes "metric" and
     * then "Metric". Locale.US keeps the lowercasing independent of the device locale. Enum names
     * are never empty, so charAt(0) is always valid.
     */
    private static String getUnitsLabel(WeatherService.Units units) {
        final String name = units.name().toLowerCase(Locale.US);
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Checks the host's type on every call rather than caching it, so a host that does not
     * implement Callbacks fails with a clear message.
     */
    private Callbacks getCallbacks() {
        final Activity activity = getActivity();
        Preconditions.checkState(activity instanceof Callbacks, "Activity must implement SettingsFragment.Callbacks");
        return (Callbacks) activity;
    }
}
