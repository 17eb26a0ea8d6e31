/*
 * Runs the paywall sign-in screen: it shows a username and password form, sends the credentials to
 * the session's paywall, and closes or reports an error depending on the result. Text changes and
 * the keyboard Done key go through LoginWatcher, which turns the login button on only when both
 * fields have text and no request is pending. requestLogin starts an authorization future and
 * hands an AuthorizationHandler to the shared executor. The handler waits for the result off the
 * UI thread and posts it back to the main looper, where onAuthorizationRequestComplete decides
 * whether to finish. isAuthorizing, isRunning and the current handler are shared between these
 * paths.
 */
package com.obdaro.android.mln.articles.paywall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.generic.PaywallEvent;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

import timber.log.Timber;

/**
 * Activity that owns the form views and acts both as the login button's click listener and as the
 * target for assist-text email and phone actions.
 */
public class PaywallLoginActivity extends ExpirableActivity implements View.OnClickListener, AssistTextUtil.PaywallAssistListener {
    private Button loginButton;
    private EditText usernameView;
    private EditText passwordView;
    private TextView assistTextView;
    private TextView assistLink;
    private ProgressBar progressBar;
    private ImageView appIconView;
    private TextView appTitleView;
    private LoginWatcher textWatcher;
    /**
     * True only between onResume and onPause; displayError checks it so no dialog is built while
     * the activity is not in the foreground.
     */
    private boolean isRunning = false;
    /**
     * Set through setAuthorizingMode and read by checkEnableLoginButton, so the button stays off
     * while a request is pending.
     */
    private boolean isAuthorizing = false;
    /**
     * The most recent request; it is cancelled when a new login starts and in onDestroy.
     */
    private AuthorizationHandler authorizationHandler;

    /**
     * Stays absent unless the settings supply a config object; loginResources is only filled when
     * this is present and its login section is non-null.
     */
    private Optional<PaywallResources> paywallResources = Optional.absent();
    private Optional<LoginResources> loginResources = Optional.absent();

    /**
     * Creates an Intent to launch the paywall login activity
     *
     * @param context The context to create from
     * @return an Intent to pass to startActivity
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, PaywallLoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are only inflated and configured when the superclass setup has not already started
        // finishing the activity.
        if (!isFinishing()) {
            setContentView(R.layout.activity_paywall_login);

            appIconView = (ImageView) findViewById(R.id.appIcon);
            appTitleView = (TextView) findViewById(R.id.appTitle);
            usernameView = (EditText) findViewById(R.id.paywallUsername);
            passwordView = (EditText) findViewById(R.id.paywallPassword);
            loginButton = (Button) findViewById(R.id.loginButton);
            assistTextView = (TextView) findViewById(R.id.assistText);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            appTitleView.setText("Example News");

            loginButton.setBackgroundColor(AppColorUtils.getDefaultTint().color);

            // One watcher serves both fields, so an edit to either rechecks the button and Done on
            // either keyboard tries to log in.
            LoginWatcher textWatcher = new LoginWatcher(this);
            textWatcher.addView(usernameView);
            textWatcher.addView(passwordView);
            this.textWatcher = textWatcher;

            // The display size in pixels is compared below with a dimension resource, which
            // getDimension also returns in pixels.
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);

            ActionBar actionBar = getSupportActionBar();

            sendPaywallLoginEvent(PaywallEvent.Status.PROMPTED);

            // On a tall enough screen the icon and title are shown inside the layout and the
            // action bar is hidden; on a short screen the action bar stays visible and receives
            // the title below.
            if (size.y > getResources()
                    .getDimension(R.dimen.paywall_login_min_screen_height)) {
                appIconView.setVisibility(View.VISIBLE);
                appTitleView.setVisibility(View.VISIBLE);
                if (actionBar != null) {
                    actionBar.hide();
                }
            }

            // Keep the action bar title in sync if it is still showing
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.setTitle("Example News");
            }

            // The remote text config is skipped for an expiring activity, which leaves the
            // layout's default hints and button text in place.
            if (!isExpiring()) {
                //build some config objects
                SettingRetriever settings = MobileLocalNews.getSettingRetriever();
                // The setting is stored as a JSON string and mapped into PaywallResources; the
                // result is an Optional rather than null.
                this.paywallResources = settings.getSettingForKey(
                        "PAYWALL_TEXT_CONFIG_OBJECT", RxDataUtils.mapJsonFromString(PaywallResources
                                .class));
                if (paywallResources.isPresent()) {
                    loginResources =
                            Optional
                                    .fromNullable(paywallResources.get().getLoginResources());
                }

                // Does nothing when loginResources is absent.
                configureLoginText();
            }
        }
    }

    /**
     * Records a paywall login event with the given status in the session
     */
    private void sendPaywallLoginEvent(PaywallEvent.Status status) {
        // Events are stamped with the app clock, not the system time, so tests can control the
        // timestamp.
        Clock clock = MobileLocalNews.getClock();
        PaywallEvent event = new PaywallEvent(clock.timestamp(), status);
        MLNSession.getExistingInstance(this).recordEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        // The click listener is attached only while resumed and removed in onPause, so taps made
        // while paused are ignored.
        loginButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
        loginButton.setOnClickListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the future wakes the handler's blocking get with a CancellationException.
        if (authorizationHandler != null) {
            authorizationHandler.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        if (loginButton.equals(v)) {
            requestLogin();
        }
    }

    /**
     * Reached from a button click or the Done key. The enabled check limits it to moments when
     * both fields are non-empty and no request is running.
     */
    public void requestLogin() {
        if (loginButton.isEnabled()) {
            String username = usernameView.getText().toString();
            String password = passwordView.getText().toString();
            MLNSession session = MLNSession.getExistingInstance(PaywallLoginActivity.this);
            Paywall paywall = session.getPaywall();
            // Cancels the earlier future before a new one is started.
            if (authorizationHandler != null) {
                authorizationHandler.cancel();
            }
            ListenableFuture<PaywallAuthorization> authorizationListenableFuture = paywall
                    .authorize(username, password);
            ListeningExecutorService executorService = MobileLocalNews.getExecutorService();
            // The handler blocks on the future inside the executor, which keeps the UI thread
            // responsive while it waits.
            authorizationHandler = new AuthorizationHandler(this, authorizationListenableFuture);
            executorService.submit(authorizationHandler);
            setAuthorizingMode(true);
            // Only the username and the paywall are logged; the password is never written out.
            Timber.i(String
                    .format("User %s request authorization for paywall %s", username, paywall));
        } else {
            Timber.d("Attempted to request a login while login was disabled");
        }
    }

    /**
     * Locks or unlocks the inputs and swaps the button label for the progress bar. On unlock the
     * label comes from the string resource, not from the configured action text.
     */
    private void setAuthorizingMode(boolean authorizing) {
        isAuthorizing = authorizing;
        usernameView.setEnabled(!authorizing);
        passwordView.setEnabled(!authorizing);
        if (authorizing) {
            progressBar.setVisibility(View.VISIBLE);
            loginButton.setText("");
        } else {
            progressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.paywall_login_button_text);
        }
        // Recomputed last, so the button reflects the new isAuthorizing value together with the
        // current field contents.
        checkEnableLoginButton();
    }

    private void displayError() {
        if (isRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PaywallLoginActivity.this);
            String title;
            String message;
            // Uses the configured error title and text when present, otherwise the built-in
            // strings.
            if (loginResources.isPresent()) {
                title = loginResources.get().getErrorTitle();
                message = loginResources.get().getErrorDescription();
            } else {
                title = getResources().getString(R.string.paywall_login_dialog_title);
                message = getString(R.string.paywall_login_fail);
            }
            builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //don't do anything
                        }
                    });
            builder.show();
            // Only inside the running branch does the form return to input mode after an
            // unauthorized result.
            setAuthorizingMode(false);
        }
    }

    /**
     * Clears the flag if any condition fails; for example, username "a" with an empty password
     * leaves the button disabled.
     */
    private void checkEnableLoginButton() {
        boolean enabled = true;
        enabled &= !isAuthorizing;
        enabled &= usernameView.getText().length() > 0;
        enabled &= passwordView.getText().length() > 0;
        loginButton.setEnabled(enabled);
    }

    private void configureLoginText() {
        if (loginResources.isPresent()) {
            usernameView.setHint(loginResources.get().getIdHint());
            passwordView.setHint(loginResources.get().getSecretHint());
            // Hints and button label come from the config; the assist span is built from the whole
            // paywall config with this activity as the link listener.
            loginButton.setText(loginResources.get().getAction());
            Optional<Spannable> spannable = AssistTextUtil
                    .getAssistTextSpan(getResources(), paywallResources.get(), this);
            if (spannable.isPresent()) {
                assistTextView.setText(spannable.get());
                assistTextView.setVisibility(View.VISIBLE);
                // LinkMovementMethod is needed for clickable spans in the assist text to react to
                // taps.
                assistTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                assistTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void sendEmail(String toEmail, String subject, Intent defaultIntent) {
        try {
            startActivity(defaultIntent);
        } catch (Exception e) {
            Timber.e("Could not launch email intent!");
        }
    }

    @Override
    public void callPhoneNumber(String number, Intent defaultIntent) {
        try {
            startActivity(defaultIntent);
        } catch (Exception e) {
            Timber.e("Could not launch dial intent!");
        }
    }

    /**
     * UNAUTHORIZED keeps the screen open with an error dialog. AUTHORIZED finishes it. Any other
     * status or a missing result counts as an error and also finishes, except in test builds.
     */
    private void onAuthorizationRequestComplete(Optional<PaywallAuthorization> oAuth) {
        boolean finish = true;
        boolean isError = false;
        String errorMessage = null;
        if (oAuth.isPresent()) {
            PaywallAuthorization auth = oAuth.get();
            PaywallAuthorization.Status status = auth.getStatus();
            if (PaywallAuthorization.Status.UNAUTHORIZED.equals(status)) {
                displayError();
                finish = false;
            } else if (PaywallAuthorization.Status.AUTHORIZED.equals(status)) {
                sendPaywallLoginEvent(PaywallEvent.Status.SUCCESS);
                Timber.i("Successfully authorized user to read content");
            } else {
                sendPaywallLoginEvent(PaywallEvent.Status.FAILURE);
                Timber.w("Authorization returned error " + auth.getMessage());
                isError = true;
                errorMessage = auth.getMessage();
            }
        } else {
            // An absent result means the future was cancelled or threw, so there is no server
            // message to show.
            isError = true;
        }

        // Test builds show a non-cancelable dialog instead of finishing at once; the activity then
        // closes only when OK is pressed.
        if (BuildConfig.TEST_MODE && isError) {
            String message = getString(R.string.paywall_error_text);
            if (errorMessage != null) {
                // The server message is appended after two spaces, formatted through a string
                // resource that takes it as an argument.
                message = message + "  " + getString(R.string.paywall_error_auth_message
                        , errorMessage);
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.paywall_error_title)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PaywallLoginActivity.this.finish();
                        }
                    }).create();
            dialog.show();
            finish = false;
        }

        if (finish) {
            finish();
        }
    }

    /**
     * Kept static with a weak reference, so the listeners do nothing once the activity has been
     * collected.
     */
    private static class LoginWatcher implements TextWatcher, TextView.OnEditorActionListener {
        /**
         * This null placeholder is always replaced in the constructor.
         */
        private WeakReference<PaywallLoginActivity> wPaywallLoginActivity = new WeakReference<PaywallLoginActivity>(null);

        public LoginWatcher(PaywallLoginActivity loginActivity) {
            this.wPaywallLoginActivity = new WeakReference<PaywallLoginActivity>(loginActivity);
        }

        public void addView(EditText editText) {
            editText.addTextChangedListener(this);
            editText.setOnEditorActionListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            PaywallLoginActivity activity = wPaywallLoginActivity.get();
            if (activity != null) {
                activity.checkEnableLoginButton();
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action starts a login. Returning false lets the editor's default
            // handling run as well.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                PaywallLoginActivity activity = wPaywallLoginActivity.get();
                if (activity != null) {
                    activity.requestLogin();
                }
            }
            return false;
        }
    }

    /**
     * Waits for one authorization future on a worker thread and delivers the result to the
     * activity on the main thread, if the activity still exists.
     */
    private static class AuthorizationHandler implements Runnable {
        private final Handler handler;
        private final WeakReference<PaywallLoginActivity> wPaywallLoginActivity;
        private final ListenableFuture<PaywallAuthorization> future;

        public AuthorizationHandler(PaywallLoginActivity paywallLoginActivity,
                                    ListenableFuture<PaywallAuthorization> authorizationListenableFuture) {
            // Bound to the main looper so the posted callback runs on the UI thread, whichever
            // executor thread runs this.
            handler = new Handler(Looper.getMainLooper());
            this.wPaywallLoginActivity = new WeakReference<PaywallLoginActivity>(paywallLoginActivity);
            this.future = authorizationListenableFuture;
        }

        public void cancel() {
            // Passing true asks the future to interrupt its work if it is already running.
            this.future.cancel(true);
        }

        @Override
        public void run() {
            PaywallAuthorization authorization = null;
            try {
                // Blocks this worker thread until the paywall answers, fails or is cancelled; each
                // failure leaves authorization null.
                authorization = future.get();
            } catch (CancellationException e) {
                Timber.d("Authorization attempt was canceled before it could respond");
            } catch (Exception e) {
                Timber.w(e, "Exception while attempting authorization");
            }

            // A null result, from cancellation or an exception, becomes absent and is handled as
            // an error.
            final Optional<PaywallAuthorization> oResultAuth = Optional.fromNullable(authorization);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PaywallLoginActivity paywallLoginActivity =
                            wPaywallLoginActivity.get();
                    // The activity may have been collected while waiting, in which case the result
                    // is dropped.
                    if (paywallLoginActivity != null) {
                        paywallLoginActivity.onAuthorizationRequestComplete(oResultAuth);
                    }
                }
            });
        }
    }
}
