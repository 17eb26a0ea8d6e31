/*
 * Runs the tester login flow. login checks the fields, saves the e-mail and swaps the form for an
 * AppSelectionFragment, which calls back through the Host methods. getLoginInteractor wraps the
 * network interactor so that a failed login removes the fragment and shows an error here.
 * onAppSelected stores the app id and restarts at the root screen. Whether the form or the
 * fragment shows is derived from the fragment's tag, so it holds after recreation.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.AppSelectionFragment;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Strings;

import java.util.List;

import timber.log.Timber;

/**
 * Root screen of test builds: a tester logs in to the app directory with e-mail and password, picks
 * one of the apps the account may open (AppSelectionFragment) and the app is loaded with that app id.
 */
public class TesterLoginActivity extends AppCompatActivity implements AppSelectionFragment.Host {
    public static final String TAG = TesterLoginActivity.class.getSimpleName();
    private static final String PREFS_LAST_EMAIL = TAG + ".PREFS_LAST_EMAIL";
    private static final String FRAGMENT_APP_SELECTION = TAG + ".FRAGMENT_APP_SELECTION";

    private View loginForm;
    private EditText emailView;
    private EditText passwordView;
    private TextView errorView;

    public static Intent newIntent(Context context) {
        return new Intent(context, TesterLoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tester_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        loginForm = findViewById(R.id.tester_login_form);
        emailView = (EditText) findViewById(R.id.tester_email);
        passwordView = (EditText) findViewById(R.id.tester_password);
        errorView = (TextView) findViewById(R.id.tester_login_error);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // The last e-mail is prefilled only on a fresh start; after recreation the EditText
        // restores what the user had typed.
        if (savedInstanceState == null) {
            emailView.setText(prefs.getString(PREFS_LAST_EMAIL, ""));
        }
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Go on the password keyboard submit like the button; returning true
                // consumes the action, and other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    login();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.tester_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // After recreation the app selection fragment may already be restored, in which case the
        // form stays hidden.
        loginForm.setVisibility(getSupportFragmentManager().findFragmentByTag(FRAGMENT_APP_SELECTION) == null ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first returns from app selection to the form and only closes the activity when no
        // selection is showing.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_APP_SELECTION) != null) {
            removeSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts the app directory login with the entered credentials
     */
    void login() {
        // The e-mail is trimmed, but the password is passed exactly as typed; either one being
        // empty stops the login with an error.
        final String email = emailView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        if (Strings.isNullOrEmpty(email) || Strings.isNullOrEmpty(password)) {
            showError(getString(R.string.tester_login_missing_credentials));
            return;
        }
        // The e-mail is saved before the request is made, so it is prefilled next time even if the
        // login fails.
        MobileLocalNews.getSharedPreferences(this).edit().putString(PREFS_LAST_EMAIL, email).apply();
        errorView.setVisibility(View.GONE);
        loginForm.setVisibility(View.GONE);
        // replace keeps at most one selection fragment in the container, and its tag is how every
        // other method here finds it.
        final Fragment fragment = AppSelectionFragment.newFragment(true, email, password);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.tester_app_selection_container, fragment, FRAGMENT_APP_SELECTION)
                .commit();
    }

    @Override
    public AppListLoginInteractor getLoginInteractor() {
        // A new wrapper is built on each call. It forwards both outcomes to the fragment's
        // receiver and, on failure, also restores the form with an error.
        final AppListLoginInteractor login = new AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService());
        return new AppListLoginInteractor() {
            @Override
            public void requestApps(String username, String password, final Receiver receiver) {
                login.requestApps(username, password, new Receiver() {
                    @Override
                    public void onLoginSuccess(List<AppDescription> apps) {
                        receiver.onLoginSuccess(apps);
                    }

                    @Override
                    public void onLoginFailed() {
                        receiver.onLoginFailed();
                        // The receiver is told first; then the fragment is removed, the form is
                        // shown and the error text is set.
                        removeSearch();
                        showError(getString(R.string.tester_login_failed));
                    }
                });
            }

            @Override
            public void cancelRequest() {
                login.cancelRequest();
            }
        };
    }

    @Override
    public void removeSearch() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_APP_SELECTION);
        // commitAllowingStateLoss lets the removal run even after state was saved, for example
        // when a login fails while this screen is in the background. The form is made visible in
        // either case.
        if (fragment != null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        loginForm.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAppSelected(String appId) {
        Timber.i("Tester selected app %s", appId);
        MobileLocalNews.getInstance(this).setAppId(appId);
        final Intent home = MlnUriIntents.forRoot(this);
        // CLEAR_TOP drops any activities above an existing root instance, and finish removes this
        // screen so that back does not return to the login.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
        finish();
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
