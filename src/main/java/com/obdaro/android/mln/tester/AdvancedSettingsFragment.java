/*
 * Runs the tester settings screen on the app's named shared preferences file and offers static
 * readers that other code uses to query tester overrides. onCreate points the preference manager
 * at that file, inflates the tester layout, registers the fragment for preference changes and
 * attaches click or change listeners for resets, ad id selection, proxy fields and cache clearing.
 * Ad id selection goes through a dialog whose OverrideAdSelector holds the pending choice and
 * writes it only when OK is pressed. Proxy edits are checked by updateProxySettings, which
 * unchecks and disables the proxy switch whenever host and port do not form a valid socket
 * address.
 */
package com.obdaro.android.mln.tester;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.EditText;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.CacheUtils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.Locale;

import timber.log.Timber;

public class AdvancedSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = AdvancedSettingsFragment.class.getSimpleName();

	/**
	 * Keys are built from the class's simple name, so renaming the class changes every key and
	 * values stored under the old names are no longer read.
	 */
	public static final String PREFS_TESTER_SETTINGS_OVERRIDE = TAG + ".OVERRIDE_SETTINGS_SOURCE";
	public static final String PREFS_TESTER_DISABLE_ADS = TAG + ".DISABLE_ADS";
	public static final String PREFS_TESTER_SHOW_HIDDEN_CONTENT = TAG + ".SHOW_HIDDEN_CONTENT";
	public static final String PREFS_TESTER_SELECT_AD_ID = TAG + ".SELECT_AD_ID";
	public static final String PREFS_TESTER_OVERRIDE_STYLE = TAG + ".OVERRIDE_STYLE";
	/**
	 * A stored value rather than a key: getOverrideFrontPageStyleString treats it the same as
	 * having no style override.
	 */
	public static final String DISABLE_OVERRIDE = TAG + ".DISABLE_OVERRIDE";
	public static final String PREFS_TESTER_OVERRIDE_PAYWALL = TAG + ".PREFS_TESTER_OVERRIDE_PAYWALL";



	/**
	 * Parallel to AD_NETWORK_ID by index; "Custom" is the last label and has no id entry, so its
	 * index equals AD_NETWORK_ID.length.
	 */
	public static final String AD_NETWORKS[] = new String[]{
			/* Default */			"Override Disabled",
			/* Millennial */			"Millennial",
			/* AdMarvel */			"AdMarvel",
			/* Verve */				"Verve",
			/* AdMob */				"AdMob",
			/* Custom */        "Custom",
	};

	public static final String AD_NETWORK_ID[] = new String[]{
			/* Default */			null,
			/* Millennial */			"MILLENNIAL_AD_ID_PLACEHOLDER",
			/* AdMarvel */			"ADMARVEL_AD_ID_PLACEHOLDER",
			/* Verve */				"VERVE_AD_ID_PLACEHOLDER",
			/* AdMob */				"ADMOB_AD_ID_PLACEHOLDER",
	};

	/**
	 * Equals 5 here, serving both as the dialog index of "Custom" and as the marker for a stored
	 * id that matches no known network.
	 */
	public static final int AD_NETWORK_CUSTOM = AD_NETWORK_ID.length;

	public static boolean shouldShowHiddenContent(SharedPreferences preferences) {
		return preferences.getBoolean(PREFS_TESTER_SHOW_HIDDEN_CONTENT, false);
	}

	public static void setShowHiddenContent(SharedPreferences prefs, boolean showHiddenContent) {
		prefs.edit().putBoolean(PREFS_TESTER_SHOW_HIDDEN_CONTENT, showHiddenContent).apply();
	}

	/**
	 * The key comes from a string resource rather than a constant here; an unset value reads as
	 * false.
	 */
	public static boolean shouldOverrideSessionTimeout(Context context) {
		final SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(context);
		final String key = context.getString(R.string.PREFS_TESTER_OVERRIDE_SESSION_TIMEOUT);
		return sharedPreferences.getBoolean(key, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set shared preferences
		getPreferenceManager().setSharedPreferencesName(MobileLocalNews.SHARED_PREFS_NAME);
		// Both settings must be in place before addPreferencesFromResource so the inflated
		// preferences read and write the named private file.
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);

		//Load preference layout
		addPreferencesFromResource(R.xml.tester_preferences);
		// Registration follows inflation, because the listener looks up the inflated preferences
		// to refresh their summaries.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		//Special listeners reset persistence to defaults
		findPreference(getString(R.string.PREFS_TESTER_CLEAR_LAST_PUSH_ACCESS)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity());
				Persistence.clearContentLastAccessed(prefs);
				Toast.makeText(
						getActivity(),
						"Cleared last access time for all subcategories",
						Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});

		findPreference(getString(R.string.PREFS_TESTER_RESET_WELCOME_PROMPTS)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Context context = getActivity();
				final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
				Persistence.setUserPromptedForWeather(prefs, false);
				Persistence.setUserOptInStatus(prefs, 3);
				Toast.makeText(
						context,
						"Resetting warm welcome prompts",
						Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});



		// set up listeners and initial summaries
		setupOverrideAdNetwork();
		// setupNetworkOverrides runs one proxy check, so the switch and the host and port
		// summaries reflect stored values as soon as the screen opens.
		setupNetworkOverrides();
		updateSummaries();
		updateSelectAdSummary();
	}

	public void setupOverrideAdNetwork() {
		Preference pref = findPreference(getString(R.string.PREFS_TESTER_SELECT_AD_ID));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean handled = false;
				Context context = getActivity();
				if ( context == null ) {
					Timber.w("Skipping ad network selection, context is null when trying to bring dialog up");
				} else {
					SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
					String currentAdOverride = prefs.getString(PREFS_TESTER_SELECT_AD_ID, null);
					// Starts at the custom index, so a stored id that matches no known network
					// preselects "Custom", while null preselects "Override Disabled"; the loop
					// skips entry 0 because that entry is null. Example: a stored
					// "VERVE_AD_ID_PLACEHOLDER" matches at i=3, so "Verve" is preselected.
					int currentAdOverrideIndex = AD_NETWORK_CUSTOM;
					if ( currentAdOverride != null ) {
						for (int i = 1; i < AD_NETWORK_ID.length; i++) {
							if ( currentAdOverride.equals(AD_NETWORK_ID[i]) ) {
								currentAdOverrideIndex = i;
								break;
							}
						}
					} else {
						currentAdOverrideIndex = 0;
					}

					// The same listener handles item taps and OK; taps only record the choice, so
					// cancelling the dialog leaves the stored id untouched.
					final OverrideAdSelector adIdSelector = new OverrideAdSelector(context, prefs, currentAdOverride);
					final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
					alertBuilder.setTitle(R.string.select_id_dialog_title);
					alertBuilder.setSingleChoiceItems(AD_NETWORKS, currentAdOverrideIndex, adIdSelector);
					alertBuilder.setPositiveButton(R.string.ok, adIdSelector);
					alertBuilder.setCancelable(true);
					alertBuilder.show();
					handled = true;
				}
				return handled;
			}
		});
	}

	private void setupNetworkOverrides() {
		final SwitchPreference enableProxy = (SwitchPreference) findPreference(getString(R.string.PREFS_TESTER_ENABLE_PROXY));
		final EditTextPreference proxyHost = (EditTextPreference) findPreference(getString(R.string.PREFS_TESTER_PROXY_HOST));
		final EditTextPreference proxyPort = (EditTextPreference) findPreference(getString(R.string.PREFS_TESTER_PROXY_PORT));

		final Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				final Context context = preference.getContext();
				// One listener serves all three preferences, and the key tells the switch apart
				// from the two text fields.
				if ( Objects.equal(preference.getKey(), enableProxy.getKey()) ) {
					enableProxy.setChecked((Boolean)newValue);
					if ( enableProxy.isChecked() ) {
						Toast.makeText(context, "Proxy enabled, Restart App to see network traffic", Toast.LENGTH_SHORT).show();
					}
				} else {
					final EditTextPreference p = (EditTextPreference)preference;
					p.setText((String)newValue);
					// Each host or port edit rechecks the pair, so an invalid combination unchecks
					// and disables the switch at once.
					boolean valid = updateProxySettings(enableProxy, proxyHost, proxyPort);
					if ( !valid ) {
						Toast.makeText(context, "Proxy disabled, Hostname must be an ip address", Toast.LENGTH_SHORT).show();
					}
				}
				// Returning false stops the framework from storing newValue itself; the value was
				// already applied through setChecked or setText above, so updateProxySettings
				// reads the new text.
				return false;
			}
		};
		enableProxy.setOnPreferenceChangeListener(listener);
		proxyHost.setOnPreferenceChangeListener(listener);
		proxyPort.setOnPreferenceChangeListener(listener);

		updateProxySettings(enableProxy, proxyHost, proxyPort);

		final Preference cacheResetPref = findPreference(getString(R.string.PREFS_TESTER_RESET_NETWORK_CACHE));
		cacheResetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final Context appContext = preference.getContext().getApplicationContext();
				boolean clearSuccess = true;
				try {
					// Only an IOException produces the failure toast; any other exception is not
					// caught here.
					CacheUtils.clearCacheDir(appContext, "network");
				} catch (IOException e) {
					Timber.e(e, "Unable to clear network cache directory");
					clearSuccess = false;
				}
				Toast.makeText(appContext, (clearSuccess) ? "Cache cleared" : "Unable to clear cache", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	private boolean updateProxySettings(SwitchPreference enable, EditTextPreference host, EditTextPreference port) {
		final String hostText = host.getText();
		final String portText = port.getText();
		// Empty or missing host or port makes the pair invalid without any parsing.
		boolean validProxy = !(Strings.isNullOrEmpty(hostText) || Strings.isNullOrEmpty(portText));
		if ( validProxy ) {
			validProxy = false;
			try {
				// Built only to validate the pair. A port outside 0–65535 or a non-numeric one
				// (NumberFormatException is an IllegalArgumentException) fails: "8080" passes,
				// "70000" and "abc" do not. A name lookup on the main thread can throw
				// NetworkOnMainThreadException, which is why the toast asks for an IP address.
				new InetSocketAddress(hostText, Integer.parseInt(portText));
				validProxy = true;
			} catch( NetworkOnMainThreadException ignored) {
				//host name lookup not allowed here: leave the proxy marked invalid
			} catch( IllegalArgumentException ignored) {
				//port is not a number or out of range
			}
		}
		if ( !validProxy ) {
			enable.setChecked(false);
		}
		// Summaries show the raw text even when the pair is invalid, so the user can see what to
		// correct.
		enable.setEnabled(validProxy);
		host.setSummary(hostText);
		port.setSummary(portText);
		return validProxy;
	}

	public static Optional<String> getOverrideFrontPageStyleString(SharedPreferences prefs) {
		final String styleOverride = prefs.getString(PREFS_TESTER_OVERRIDE_STYLE, null);
		final Optional<String> result;
		// Both an unset value and the DISABLE_OVERRIDE marker yield absent.
		if ( styleOverride == null || DISABLE_OVERRIDE.equals(styleOverride) ) {
			result = Optional.absent();
		} else {
			result = Optional.of(styleOverride);
		}
		return result;
	}

	public static boolean getAdDisabledOverride(SharedPreferences prefs) {
		return prefs.getBoolean(PREFS_TESTER_DISABLE_ADS, false);
	}

	public static Optional<String> getOverrideAdId(SharedPreferences prefs) {
		return Optional.fromNullable(prefs.getString(PREFS_TESTER_SELECT_AD_ID, null));
	}

	public enum PaywallOverride {
		AUTO,
		OFF,
		DEBUG;
	}

	public static PaywallOverride getPaywallOverride(SharedPreferences prefs) {
		final String paywallOverride = prefs.getString(PREFS_TESTER_OVERRIDE_PAYWALL, PaywallOverride.AUTO.name());
		// Upper-casing with Locale.US matches stored values in any case without locale-specific
		// letter mapping; a value naming none of the three constants makes valueOf throw
		// IllegalArgumentException.
		return PaywallOverride.valueOf(paywallOverride.toUpperCase(Locale.US));
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these two keys affect the summaries; every other key is ignored.
		if (key.equals(PREFS_TESTER_SETTINGS_OVERRIDE)) {
			updateSummaries();
		} else if (key.equals(PREFS_TESTER_SELECT_AD_ID)) {
			updateSelectAdSummary();
		}
	}

	private void updateSummaries() {
		//Update host summary
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		final Preference connectionPref = findPreference(PREFS_TESTER_SETTINGS_OVERRIDE);
		connectionPref.setSummary("Using host: " + prefs.getString(PREFS_TESTER_SETTINGS_OVERRIDE, "none"));
	}

	private void updateSelectAdSummary() {
		final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		String summary = prefs.getString(PREFS_TESTER_SELECT_AD_ID, null);
		if ( summary != null ) {
			int overrideIdx = AD_NETWORK_CUSTOM;
			// Unlike the dialog's loop this starts at 0, which gives the same result because the
			// null entry never equals a non-null summary. Example: a stored "abc" keeps index 5
			// and shows "Ad Id Overridden : abc", while the AdMob id shows "Ad Id Overridden :
			// AdMob".
			for (int i = 0; i < AD_NETWORK_ID.length; i++) {
				if ( summary.equals(AD_NETWORK_ID[i]) ) {
					overrideIdx = i;
					break;
				}
			}
			if ( overrideIdx != AD_NETWORK_CUSTOM ) {
				summary = AD_NETWORKS[overrideIdx];
			}
			summary = "Ad Id Overridden : " + summary;
		} else {
			summary = getString(R.string.select_ad_id_summary);
		}
		findPreference(PREFS_TESTER_SELECT_AD_ID).setSummary(summary);
	}

	/**
	 * Holds the context and preferences weakly, so the dialog listener does not keep them alive;
	 * mAdNetwork is the pending selection until OK writes it.
	 */
	public static class OverrideAdSelector implements DialogInterface.OnClickListener {

		private final WeakReference<Context> wContext;
		private final WeakReference<SharedPreferences> wPrefs;
		private String mAdNetwork = null;

		public OverrideAdSelector(Context context, SharedPreferences prefs, String currentAdId) {
			wContext = new WeakReference<Context>(context);
			wPrefs = new WeakReference<SharedPreferences>(prefs);
			mAdNetwork = currentAdId;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int button) {
			// BUTTON_POSITIVE is a negative constant, so it never collides with item indices 0 to
			// 5.
			if (button == DialogInterface.BUTTON_POSITIVE) {
				updateOverrideAdNetwork();
			} else if (button < AD_NETWORK_CUSTOM) {
				// Index 0 stores null, so pressing OK afterwards clears the override.
				mAdNetwork = AD_NETWORK_ID[button];
			} else {
				// Only the "Custom" item reaches here. The nested dialog's OK only updates
				// mAdNetwork, and the outer dialog's OK must still be pressed to store it.
				requestCustomOverride();
			}
		}

		private void updateOverrideAdNetwork() {
			// If the context has been collected, checkNotNull throws NullPointerException with
			// this message instead of writing.
			final Context context = Preconditions.checkNotNull(wContext.get(), "Unable to get context when attempting to write override ad network id");
			final SharedPreferences prefs = Preconditions.checkNotNull(wPrefs.get(), "Unable to get SharedPreferences when attempting to write override ad network id");
			// A null value removes the key, so readers then see no override.
			prefs.edit().putString(PREFS_TESTER_SELECT_AD_ID, mAdNetwork).apply();
			String updateMsg = "Setting AD_ID to ";
			if (mAdNetwork != null) {
				updateMsg = updateMsg + mAdNetwork;
			} else {
				updateMsg = updateMsg + "Default";
			}
			Toast.makeText(context, updateMsg, Toast.LENGTH_SHORT).show();
		}

		private void requestCustomOverride() {
			final Context context = Preconditions.checkNotNull(wContext.get(), "Activity is gone when requesting custom override ad id");
			final EditText text = new EditText(context);
			if ( mAdNetwork != null ) {
				text.setText(mAdNetwork);
				// Selecting the whole current id lets typing replace it.
				text.setSelection(0, mAdNetwork.length());
			}
			new AlertDialog.Builder(context).setTitle("Enter Ad Id").setView(text)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// An empty entry is stored as an empty string, which is non-null and
							// so still counts as an override.
							mAdNetwork = text.getText().toString();
						}
					})
					.setCancelable(true)
					.show();
		}
	}

}
