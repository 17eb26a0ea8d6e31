/*
 * Shows a splash screen while the app loads its settings and modules, then opens the referring
 * intent and/or a welcome screen and finishes. Each resume runs three chained stages on one
 * CompositeSubscription: startAppInitialization updates app settings, startAppModuleLoaders merges
 * the weather, push and ad loaders, and startConfigLoaders merges the remaining loaders before
 * launchApp runs. Every LoadingResult is handed back to this activity through applyResult, and the
 * public apply methods store what it carries on the MobileLocalNews instance. A watchdog timer,
 * whose timeout doubles with each failure, and any stage error both lead to showLoadingError. That
 * opens a retry dialog showing the log lines a planted Timber tree captured during the attempt.
 * onPause cancels everything, so each resume starts loading from scratch.
 */
package com.obdaro.android.mln.application.loading;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.UpdateUtils;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class AppLoadingActivity extends AppCompatActivity {
	public static final String TAG = AppLoadingActivity.class.getSimpleName();
	/**
	 * Result code set when the user backs out, so the caller can tell a deliberate exit from
	 * RESULT_OK after a normal launch.
	 */
	public static final int RC_USER_EXIT = 42;

	private static final String EXTRA_REFERRING_INTENT = TAG + ".EXTRA_REFERRING_INTENT";

	public static Intent newIntent(Context context) {
		return newIntent(context, null);
	}

	/**
	 * The referring intent travels as a parcelable extra, and launchApp starts it once loading
	 * finishes; with null the extra is left out and only the welcome screen, if any, is launched.
	 */
	public static Intent newIntent(Context context, @Nullable Intent referringIntent) {
		Intent intent = new Intent(context, AppLoadingActivity.class);
		if (referringIntent != null) {
			intent.putExtra(EXTRA_REFERRING_INTENT, referringIntent);
		}
		return intent;
	}


	private View appBarView;
	private BlackBoxTree blackBoxTree;
	/**
	 * Absent when the activity was started without a referring intent.
	 */
	private Optional<Intent> referIntentOptional;
	private ProgressBar progressBarView;
	private AppCompatDialog mErrorDialog = null;
	private Observable<Location> locationObservable = null;
	private CompositeSubscription initializationSubscriptions = null;
	/**
	 * Holds the subscriptions of the current attempt's stages; it is cleared and replaced on each
	 * restart so callbacks from an earlier attempt cannot chain into the next stage.
	 */
	private CompositeSubscription loadingSubscriptions = null;

	/**
	 * Non-null once the fade has started, so retries do not fade the splash again and only restart
	 * the spinner timer.
	 */
	@Nullable private ValueAnimator splashFadeAnimator;
	/**
	 * Posted one second after the fade starts and removed by every watchdog start and stop, so the
	 * spinner cannot appear after an attempt has ended or failed.
	 */
	private final Runnable showSpinnerRunnable = new Runnable() {
		@Override
		public void run() {
			showProgressSpinner();
		}
	};
	private Drawable splashIconDrawable;
	private Drawable splashShadowDrawable;
	private Subscription watchdogSubscription;
	/**
	 * Base watchdog timeout in seconds, doubled per recorded error: 0 errors give 60 s, 1 gives
	 * 120 s, 2 give 240 s.
	 */
	private static final int TIMEOUT_FACTOR = 60;
	private boolean showingDebugErrorText = false;
	/**
	 * Incremented by each showLoadingError and reset only in onCreate; it drives the watchdog
	 * backoff and shows the report button from the third failure.
	 */
	private int appErrorCount;

	/**
	 * Static so the static getElapsedMs, BlackBoxTree and all instances share one clock; it is
	 * reset and restarted at the start of every attempt.
	 */
	private static final Stopwatch loadingStopwatch = Stopwatch.createUnstarted();
	private static final Action1<LoadingResult> DEFERRED_LOADER_ACTION = new Action1<LoadingResult>() {
		@Override
		public void call(LoadingResult loadingResult) {
			Timber.i("Deferred loading result > %s", loadingResult.getCompletionMessage(getElapsedMs()));
		}
	};
	private static final Action1<Throwable> DEFERRED_LOADER_ERROR = new Action1<Throwable>() {
		@Override
		public void call(Throwable throwable) {
			Timber.e(throwable, "Failed to complete deferred loaders");
		}
	};

	/**
	 * Plants the black-box tree before anything logs, so the trace covers the first attempt, and
	 * swaps the window background for the layered splash drawable whose icon and shadow layers
	 * fadeSplashIcon later fades.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final Intent referringIntent = intent.getParcelableExtra(EXTRA_REFERRING_INTENT);
		referIntentOptional = Optional.fromNullable(referringIntent);
		appErrorCount = 0;
		blackBoxTree = new BlackBoxTree();
		// Paired with the uproot in onDestroy; without it the tree would keep collecting global
		// log lines after the screen is gone.
		Timber.plant(blackBoxTree);
		setContentView(R.layout.loading_page);
		appBarView = findViewById(R.id.appbar);
		progressBarView = (ProgressBar) findViewById(R.id.progressSpinner);
		// The cast requires the background resource to be a layer list containing the two layer
		// ids used below.
		final LayerDrawable splashDrawable =
			(LayerDrawable) ContextCompat.getDrawable(this, R.drawable.app_open_window_background);
		splashShadowDrawable = splashDrawable.findDrawableByLayerId(R.id.splashShadowLayer);
		splashIconDrawable = splashDrawable.findDrawableByLayerId(R.id.splashIconLayer);
		getWindow().setBackgroundDrawable(splashDrawable);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		final ActionBar actionBar = getSupportActionBar();
		// Cleared so the toolbar shows no text while it fades in over the splash.
		if (actionBar != null) actionBar.setTitle(null);
	}

	@Override
	@SuppressWarnings ("ConstantConditions")
	protected void onStart() {
		super.onStart();
		// Drops any dialog left from an earlier visit, since onResume begins a fresh attempt.
		dismissErrorDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initializationSubscriptions = new CompositeSubscription();
		// A new attempt starts on every resume because onPause cancels the previous one.
		startAppInitialization();
	}

	@Override
	protected void onPause() {
		// Stops every in-flight stage and the watchdog so nothing fires on a paused screen;
		// nulling loadingSubscriptions means a later showLoadingError has nothing to clear.
		super.onPause();
		if (initializationSubscriptions != null) {
			initializationSubscriptions.unsubscribe();
			initializationSubscriptions = null;
		}
		if (loadingSubscriptions != null) {
			loadingSubscriptions.clear();
			loadingSubscriptions = null;
		}
		stopWatchdog("Screen pause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blackBoxTree != null) {
			Timber.uproot(blackBoxTree);
			blackBoxTree = null;
		}
	}

	@Override
	public void onBackPressed() {
		// An empty fragment back stack means this back press leaves the screen, so the result
		// marks it as a user exit.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			setResult(RC_USER_EXIT);
		}
		super.onBackPressed();
	}

	/**
	 * Returns -1 until the stopwatch has been started by the first attempt; otherwise it gives
	 * milliseconds since the current attempt began.
	 */
	public static long getElapsedMs() {
		long elapsed = -1;
		final Stopwatch stopwatch = loadingStopwatch;
		if (stopwatch != null && stopwatch.isRunning()) {
			elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
		}
		return elapsed;
	}

	/**
	 * Only logs the step, at INFO level, so it lands in the black-box trace.
	 */
	private void setLoadingText(@StringRes int messageId) {
		Timber.i("Completed step %s", getString(messageId));
	}

	/**
	 * Replaces any running watchdog with a main-thread timer that reports a TimeoutException
	 * through showLoadingError, and hides the spinner so each attempt starts without it until the
	 * fade timer posts it again.
	 */
	private void startWatchdog() {
		stopWatchdog("Reset due to watchdog start");
		// For example, after two failures this is 60 * 2^2 = 240 seconds.
		final int timeout = (int)(TIMEOUT_FACTOR * Math.pow(2, appErrorCount));
		Timber.d("Setting watchdog with timeout of %d (error count is %d)", timeout, appErrorCount);
		watchdogSubscription = Observable.timer(timeout, TimeUnit.SECONDS)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<Long>() {
				@Override
				public void call(Long aLong) {
					showLoadingError("Loading timeout",
						new TimeoutException("Failed to load app after " + timeout + "  seconds"));
				}
			});
		progressBarView.removeCallbacks(showSpinnerRunnable);
		hideProgressSpinner();
	}

	/**
	 * The reason is only logged, and only when a watchdog was active; the pending spinner callback
	 * is removed either way.
	 */
	private void stopWatchdog(String reason) {
		if (watchdogSubscription != null) {
			watchdogSubscription.unsubscribe();
			watchdogSubscription = null;
			Timber.d("Canceling app load watchdog (%s)", reason);
		}
		progressBarView.removeCallbacks(showSpinnerRunnable);
	}

	/**
	 * Animates from 1 to 0 over 500 ms: the icon and shadow alpha go from 255 to 0 while the app
	 * bar alpha goes from 0 to 1, so at progress 0.5 the layers are at 127 and the bar at 0.5.
	 */
	private void fadeSplashIcon() {
		if (splashFadeAnimator == null) {
			Timber.d("Fading splash icon");
			splashFadeAnimator = ValueAnimator.ofFloat(1, 0f);
			splashFadeAnimator.setDuration(500);
			splashFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					final float progress = (Float) animation.getAnimatedValue();
					splashIconDrawable.setAlpha((int)(progress * 0xff));
					splashShadowDrawable.setAlpha((int)(progress * 0xff));
					appBarView.setAlpha(1 - progress);
				}
			});
			splashFadeAnimator.start();
		}
		Timber.d("Starting progress spinner timer");
		// Removing before posting keeps at most one spinner callback pending when the fade is
		// triggered again by a retry.
		progressBarView.removeCallbacks(showSpinnerRunnable);
		progressBarView.postDelayed(showSpinnerRunnable, 1000);
	}

	private void hideProgressSpinner() {
		progressBarView.setVisibility(View.GONE);
	}

	/**
	 * When the IN_APP_UI_TINT_COLOR setting is present it is parsed as a JSON tint and applied
	 * with SRC_IN, which replaces the drawable's color and keeps its alpha; otherwise the default
	 * color stays.
	 */
	private void showProgressSpinner() {
		Timber.d("Showing progressing spinner");
		final Optional<String> tintJson =
			MobileLocalNews.getSettingRetriever().getSettingForKey("IN_APP_UI_TINT_COLOR");
		if (tintJson.isPresent()) {
			final AppColorUtils.Tint tint = AppColorUtils.Tint.fromJsonString(DataUtils.gson(), tintJson.get());
			progressBarView.getIndeterminateDrawable().setColorFilter(tint.color, PorterDuff.Mode.SRC_IN);
		}
		progressBarView.setVisibility(View.VISIBLE);
	}

	/**
	 * Order matters: clear old loaders, arm the watchdog, empty the trace and restart the
	 * stopwatch, so the trace and the t+ timings describe only this attempt. Each emitted
	 * ContentWarden is stored on the app instance, and completion advances to the module loaders.
	 * Called from onResume and from the retry button.
	 */
	private void startAppInitialization() {
		if (loadingSubscriptions != null) {
			loadingSubscriptions.clear();
		}
		startWatchdog();
		blackBoxTree.clear();
		loadingStopwatch.reset().start();
		// Logged as t+0 directly because the stopwatch was restarted on the line before.
		Timber.i("[t+%5d ms] %s", 0, "Starting app initialization");
		loadingSubscriptions = new CompositeSubscription();
		final MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
		final Subscription subscription = mobileLocalNews.updateAppSettings()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Subscriber<ContentWarden>() {
				@Override
				public void onCompleted() {
					setLoadingText(R.string.settings_loaded);
					fadeSplashIcon();
					startAppModuleLoaders();
				}

				@Override
				public void onError(Throwable e) {
					showLoadingError("startAppInitialization", e);
				}

				@Override
				public void onNext(ContentWarden warden) {
					mobileLocalNews.setAppContent(warden);
				}
			});
		loadingSubscriptions.add(subscription);
	}

	/**
	 * Merges three loaders, and the merge completes only after all of them complete; an error from
	 * any one fails the whole stage. The weather branch asks for the location with a 5-second
	 * limit, falls back to a default location on any error, and stores the location on the app
	 * before building the weather loader. Stage three reads MobileLocalNews.getDetectedLocation
	 * after this stage completes.
	 */
	private void startAppModuleLoaders() {
		final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
		final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
		final MobileLocalNews mln = MobileLocalNews.getInstance(this);
		final ImmutableList.Builder<Observable<LoadingResult>> builder =
			new ImmutableList.Builder<>();
		final ObservableLocationService locationService = new ObservableLocationService(this);
		final Context activity = this;
		final Observable<LoadingResult> wxModuleObservable =
			locationService.getLocation(5, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.onErrorReturn(new Func1<Throwable, Location>() {
					@Override
					public Location call(Throwable throwable) {
						Timber.i(throwable, "Error while attempting to get detected location, using default.");
						final Optional<Double> lat =
							settings.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE);
						final Optional<Double> lng =
							settings.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE);
						return createDefaultLocation(lat, lng, "MLN-SETTINGS");
					}
				})
				.doOnNext(new Action1<Location>() {
					@Override
					public void call(Location location) {
						Timber.i("Received Location and setting on MobileLocalNews (elapsed is %s)",
							getElapsedMs());
						mln.setDetectedLocation(location);
					}
				})
				.flatMap(new Func1<Location, Observable<LoadingResult>>() {
					@Override
					public Observable<LoadingResult> call(Location location) {
						return WeatherModuleLoader.create(activity, prefs, settings, location);
					}
				});
		builder.add(wxModuleObservable);
		final Observable<LoadingResult> pushModuleObservable =
			PushModuleLoader.create(this, contentRetriever, settings);
		builder.add(pushModuleObservable);
		final Observable<LoadingResult> adModuleObservable = AdModuleLoader.create(this, settings);
		builder.add(adModuleObservable);
		Timber.i("Starting app module loaders");
		final Subscription subscription = Observable.merge(builder.build())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Subscriber<LoadingResult>() {
				@Override
				public void onCompleted() {
					Timber.i("Finished app module loaders");
					startConfigLoaders();
				}

				@Override
				public void onError(Throwable e) {
					// If building or showing the error dialog throws too, the activity finishes so
					// loading does not remain stuck on the splash.
					try {
						showLoadingError("AppModuleLoaders", e);
					} catch (Throwable throwable) {
						Timber.e(throwable, "Failed to show loading error due");
						finish();
					}
				}

				@Override
				public void onNext(LoadingResult loadingResult) {
					loadingResult.applyResult(AppLoadingActivity.this);
					logLoadingResult(loadingResult);
				}
			});
		loadingSubscriptions.add(subscription);
	}

	/**
	 * Each coordinate falls back on its own: a latitude setting with no longitude setting gives
	 * the setting's latitude with BuildConfig's longitude. The other fields are zeroed, the time
	 * is now, and the provider name records where the location came from.
	 */
	private Location createDefaultLocation(Optional<Double> lat,
	                                       Optional<Double> lng,
	                                       String providerName) {
		final Location location = new Location(providerName);
		location.setLatitude(lat.or(BuildConfig.DEFAULT_LATITUDE));
		location.setLongitude(lng.or(BuildConfig.DEFAULT_LONGITUDE));
		location.setAltitude(0);
		location.setAccuracy(0);
		location.setBearing(0);
		location.setSpeed(0);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Merges nine loaders; subscribeOn moves the subscription onto the io scheduler while results
	 * are still handled on the main thread. Each result is applied and logged as it arrives, and
	 * only completion of all of them finishes loading; any error goes to the retry dialog.
	 */
	private void startConfigLoaders() {
		final OkNetwork network = MobileLocalNews.getNetworkService();
		final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
		final ContentRetriever content = MobileLocalNews.getContentRetriever();
		final ImmutableList.Builder<Observable<LoadingResult>> builder =
			new ImmutableList.Builder<>();
		builder.add(StartSessionLoader.create(this));
		builder.add(AppUpdateCheckLoader.create(this));
		builder.add(ArticleTemplateLoader.loadArticle(network, settings, content));
		builder.add(PushRegistoryLoader.create(this, prefs, settings));
		builder.add(ThemeLoader.create(this, settings));
		final Location location = MobileLocalNews.getDetectedLocation();
		// Both ad loaders share the location that stage two stored, each with its own ad type.
		builder.add(KotlinNativeAdLoader.create(this, location, MlnAdType.MOBILE_OPEN));
		builder.add(KotlinNativeAdLoader.create(this, location, MlnAdType.MOBILE_FRONT_BOX));
		builder.add(AmazonA9Loader.create(settings));
		builder.add(RevealLoader.create(this, settings));
		final List<Observable<LoadingResult>> loaders = builder.build();
		Timber.i("Starting application %d loaders", loaders.size());
		final Subscription subscription = Observable.merge(loaders)
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.io())
			.subscribe(new Subscriber<LoadingResult>() {
				@Override
				public void onCompleted() {
					setLoadingActivityComplete();
				}

				@Override
				public void onError(Throwable e) {
					showLoadingError("ConfigLoaders", e);
				}

				@Override
				public void onNext(LoadingResult loadingResult) {
					loadingResult.applyResult(AppLoadingActivity.this);
					logLoadingResult(loadingResult);
				}
			});
		loadingSubscriptions.add(subscription);
	}

	/**
	 * Writes lines like "[t+  812 ms] message", which the black-box tree captures because they are
	 * logged at INFO.
	 */
	private void logLoadingResult(LoadingResult loadingResult) {
		final String logMessage = loadingResult.getCompletionMessage(getElapsedMs());
		final Long elapsedTime = getElapsedMs();
		Timber.i("[t+%5d ms] %s", elapsedTime, logMessage);
	}

	private void setLoadingActivityComplete() {
		// The watchdog is stopped first so a timeout cannot open the error dialog while the app is
		// launching.
		stopWatchdog("Loading complete");
		MobileLocalNews.getInstance(this).setLoadingComplete();
		launchApp();
	}

	/**
	 * The referring intent goes first and the welcome intent second: one intent is started
	 * directly, two go through MlnUriIntents.launchIntents, and with none the activity just
	 * finishes with RESULT_OK. The update dialog's ignore button also comes through here, so the
	 * open count rises on that path too.
	 */
	private void launchApp() {
		final ImmutableList.Builder<Intent> launchIntents = ImmutableList.builder();
		if (referIntentOptional.isPresent()) {
			launchIntents.add(referIntentOptional.get());
		}
		final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		final Optional<Intent> welcomeIntent = WarmWelcomeActivity.newIntent(this, prefs);
		if (welcomeIntent.isPresent()) {
			launchIntents.add(welcomeIntent.get());
		}
		final List<Intent> launchList = launchIntents.build();
		if (launchList.size() == 1) {
			startActivity(launchList.get(0));
		} else if (launchList.size() > 1) {
			MlnUriIntents.launchIntents(this, launchList);
		}
		Persistence.incrementAppOpenCount(prefs);
		setResult(Activity.RESULT_OK);
		finish();
		// Called after finish to replace the default exit animation with a fade.
		overridePendingTransition(R.anim.fade_in, R.anim.no_fade_out);
		hideProgressSpinner();
	}

	/**
	 * Cancels the attempt, counts the error and fills the lazily built dialog with a header, the
	 * captured trace and the stack trace. The message falls back to toString when it is null or
	 * empty. On the third failure the report button appears, and the next retry's watchdog waits
	 * 60 * 2^3 = 480 s.
	 */
	private void showLoadingError(String action, Throwable throwable) {
		if (loadingSubscriptions != null) {
			loadingSubscriptions.clear();
			loadingSubscriptions = null;
		}
		stopWatchdog("Loading Failed");
		appErrorCount += 1;
		if (mErrorDialog == null) {
			mErrorDialog = createErrorDialog();
		}
		final TextView debugText = (TextView) mErrorDialog.findViewById(R.id.debug_text);
		final View view = mErrorDialog.findViewById(R.id.report_issue_button);
		if (view != null) view.setVisibility((appErrorCount >= 3) ? View.VISIBLE : View.GONE);
		String message = throwable.getMessage();
		if (Strings.isNullOrEmpty(message)) {
			message = throwable.toString();
		}
		String header = String.format("Action %s failed with message: %s\n\n", action, message);
		StringBuilder builder = new StringBuilder(header);
		builder.append("Log: \n");
		final ImmutableList<String> logTrace = ImmutableList.copyOf(blackBoxTree.getTrace());
		for (String line : logTrace) {
			builder.append(line).append("\n");
		}
		builder.append("\n\nException:  \n");
		builder.append(Throwables.getStackTraceAsString(throwable));
		debugText.setText(builder.toString());
		setDebugTextState();
		// Showing a dialog on a finishing activity would fail, so it is skipped then.
		if (!AppLoadingActivity.this.isFinishing()) {
			mErrorDialog.show();
		}
		Timber.e(throwable, "%s failed with the exception", action);
	}

	/**
	 * Retry restarts initialization and then dismisses the dialog, which also nulls the field so
	 * the next failure builds a fresh one. Cancelling the dialog finishes the activity. The report
	 * button mails the debug text, taking the address from the SUPPORT_EMAIL setting and keeping
	 * the built-in default if that lookup throws. A long press on the debug frame toggles the
	 * detailed view.
	 */
	private AppCompatDialog createErrorDialog() {
		final AppCompatDialog dialog = new AppCompatDialog(this, R.style.MLNStyle);
		dialog.setContentView(R.layout.loading_failed_dialog);
		dialog.setCancelable(true);
		//noinspection ConstantConditions
		dialog.getSupportActionBar().hide();
		dialog.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AppLoadingActivity activity = AppLoadingActivity.this;
				activity.startAppInitialization();
				activity.dismissErrorDialog();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		final TextView debugText = (TextView) dialog.findViewById(R.id.debug_text);
		//noinspection ConstantConditions
		dialog.findViewById(R.id.report_issue_button)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Preconditions.checkNotNull(debugText, "Failed to find DebugText dialog, did the layout change?");
					String supportEmail = "support@mail.example";
					try {
						supportEmail = MobileLocalNews.getSettingRetriever().getSettingForKey("SUPPORT_EMAIL").get();
					} catch (Exception ignored) {}
					final String error = (String) debugText.getText();
					ShareCompat.IntentBuilder.from(AppLoadingActivity.this)
						.addEmailTo(supportEmail)
						.setType("message/rfc822")
						.setSubject(getString(R.string.app_start_support_title,
							"SampleNews", "v4.21.0.4"))
						.setText(error)
						.startChooser();
				}
			});
		dialog.findViewById(R.id.debug_frame).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				showingDebugErrorText = !showingDebugErrorText;
				setDebugTextState();
				return true;
			}
		});
		return dialog;
	}

	/**
	 * With debug on, the wifi icon dims to 0.3 and the log and report button show whatever the
	 * error count; with it off, the log hides and the report button shows only from the third
	 * error.
	 */
	private void setDebugTextState() {
		final View wifiIcon = mErrorDialog.findViewById(R.id.wifi_icon);
		final View debugText = mErrorDialog.findViewById(R.id.debug_text_scroller);
		final View report = mErrorDialog.findViewById(R.id.report_issue_button);
		if (showingDebugErrorText) {
			wifiIcon.setAlpha(0.3f);
			debugText.setVisibility(View.VISIBLE);
			report.setVisibility(View.VISIBLE);
		} else {
			wifiIcon.setAlpha(1f);
			debugText.setVisibility(View.GONE);
			report.setVisibility((appErrorCount >= 3) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Nulling the field makes the next error build a new dialog.
	 */
	private void dismissErrorDialog() {
		if (mErrorDialog != null) {
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose: Update opens info.url with
	 * ACTION_VIEW and finishes without launching the app, while Ignore goes on through launchApp.
	 */
	protected void requestAppUpdate(final UpdateUtils.UpdateVersionInfo info) {
		AlertDialog alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.update_avaialble)
			.setCancelable(false)
			.setMessage(getString(R.string.update_message))
			.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
					startActivity(i);
					AppLoadingActivity.this.finish();
				}

			}).setNegativeButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					launchApp();
				}
			}).create();
		if (!isFinishing()) alert.show();
	}

	/**
	 * Stores the loaded template on the app instance for later article views.
	 */
	protected void primeArticleTemplate(ArticleTemplate articleTemplate) {
		final MobileLocalNews mln = MobileLocalNews.getInstance(this);
		mln.setArticleTemplate(articleTemplate);
	}

	/**
	 * Stores the loaded weather module on the app instance; it is public so loading results can
	 * apply it.
	 */
	public void applyWeatherModule(WeatherModule weatherModule) {
		final MobileLocalNews mln = MobileLocalNews.getInstance(this);
		mln.setWeatherModule(weatherModule);
	}

	public void applyPushModule(PushModule pushModule) {
		final MobileLocalNews mln = MobileLocalNews.getInstance(this);
		mln.setPushModule(pushModule);
	}

	public void applyAdModule(AdModule adModule) {
		final MobileLocalNews mln = MobileLocalNews.getInstance(this);
		mln.setAdModule(adModule);
	}

	public void applyColorTint(AppColorUtils.Tint tint) {
		// Sets the tint as the app-wide default used by AppColorUtils.
		AppColorUtils.setDefaultTint(tint);
	}

	/**
	 * Keeps INFO and higher log lines in memory, each prefixed with the elapsed time padded to six
	 * places, so a line at 1234 ms reads "[  1234] msg" and one before any attempt reads "[    -1]
	 * msg". An attached throwable adds a separator line and its full stack trace. The trace is
	 * emptied at every attempt start and dumped by showLoadingError.
	 */
	private static class BlackBoxTree extends Timber.Tree {
		private static final String MSG_FORMAT = "[%6d] %s";
		private List<String> trace = new ArrayList<String>();

		public void clear() {
			trace.clear();
		}

		public Iterable<String> getTrace() {
			return ImmutableList.copyOf(trace);
		}

		@Override
		protected void log(int priority, String tag, String message, Throwable t) {
			if (priority >= Log.INFO) {
				trace.add(String.format(Locale.getDefault(), MSG_FORMAT, getElapsedMs(), message));
				if (t != null) {
					final StringWriter exceptionWriter = new StringWriter();
					t.printStackTrace(new PrintWriter(exceptionWriter));
					trace.add("--------------- Exception --------------");
					trace.add(exceptionWriter.toString());
				}
			}
		}
	}
}
