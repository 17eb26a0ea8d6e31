/*
 * Shows a subcategory as a web page in a WebView, with a URL that subclasses supply. onCreateView
 * inflates the layout, configures the WebView, attaches a FirstPageFinishWebClient with a signal
 * extension and a JavaScript bridge, sets a chrome client, then builds the target URL once from
 * location, postal code, run id and temperature units. The page loads only while the fragment is
 * visible to the user: at view creation if already visible, otherwise later from
 * setUserVisibleHint. Each finished page records a viewed event, and open signals from the page
 * are turned into intents.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.browser.DefaultChromeClient;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import timber.log.Timber;

@SuppressLint("SetJavaScriptEnabled")
public abstract class SubcategoryBaseWebViewFragment extends SubcategoryBaseFragment implements FirstPageFinishWebClient.FirstPageCallback, SignalReceiver {

    /**
     * Name under which InternalJSInterface is exposed to page scripts.
     */
    private static final String DOAPP_INTERNAL_KEY = "obdaro_internal";
    private static final String DOAPP_INFO_KEY = "obdaro_info";

    /**
     * Null until onCreateView runs with a non-null container.
     */
    private WebView mWebView = null;
    private String mTargetUrl = null;
    private String defaultPostalCode;
    private String mWeatherPostalCode;

    /**
     * Needs mWebView already set; a null url yields a null target, which triggerUrlLoad never
     * loads, while zoom controls are still enabled.
     */
    private String convertToTargetUrl(final Context context, String url) {
        String targetUrl = null;
        if (null != url) {
            MLNSession session = MLNSession.getExistingInstance(context);
            String runId = session.getSessionId();
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            targetUrl = getUrlWithReplacements(prefs, url, runId);

            // URLs ending in gif, jpg or png get a grey background; anything else gets overview
            // mode with a wide viewport.
            if (targetUrl.endsWith("gif") || targetUrl.endsWith("jpg") || targetUrl.endsWith("png")) {
                mWebView.setBackgroundColor(0xFFE9E9E9);
            } else {
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
            }
        }

        mWebView.getSettings().setBuiltInZoomControls(true);

        return targetUrl;
    }

    private InternalJSInterface mJsInterface = null;

    protected InternalJSInterface getJavascriptInterface() {
        return mJsInterface;
    }

    /**
     * If the URL does not parse, it comes back unchanged, with no token replaced and no units
     * parameter added.
     */
    private String getUrlWithReplacements(SharedPreferences prefs, String url, String runId) {
        final Optional<ModifiableURL> oUrl = ModifiableURL.tryParse(url);
        if (oUrl.isPresent()) {
            final ModifiableURL mUrl = oUrl.get();
            // Device location fills latitude and longitude; otherwise an override postal code
            // fills the postal token; with neither, latitude and longitude become "-999" and the
            // postal token becomes another token, "_DEFAULT_POSTAL_CODE_".
            if (Persistence.shouldUseDeviceLocation(prefs)) {
                final Location location = MobileLocalNews.getDetectedLocation();
                mUrl.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
                mUrl.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
            } else {
                final Optional<String> overrideZip = Persistence.getOverridePostalCode(prefs);
                if (overrideZip.isPresent()) {
                    mUrl.replaceFirstMatchingValue("_POSTAL_CODE_", overrideZip.get());
                } else {
                    mUrl.replaceFirstMatchingValue("_LATITUDE_", "-999");
                    mUrl.replaceFirstMatchingValue("_LONGITUDE_", "-999");
                    mUrl.replaceFirstMatchingValue("_POSTAL_CODE_", "_DEFAULT_POSTAL_CODE_");
                }
            }
            final WeatherService.Units units = MobileLocalNews.getWeatherModule().getState().getTemperatureUnit();
            // IMPERIAL gives "us"; every other unit gives "metric".
            mUrl.addParam("units", units.equals(WeatherService.Units.IMPERIAL) ? "us" : "metric");

            // A null session id leaves the _RUN_ID_ token in place.
            if (null != runId) {
                mUrl.replaceFirstMatchingValue("_RUN_ID_", runId);
            }
            url = mUrl.toString();
        }
        return url;
    }

    /**
     * Subclasses may override; returning null leaves the WebView's chrome client unset.
     */
    protected WebChromeClient getWebChromeClient(final Context context) {
        return new DefaultChromeClient(null);
    }

    /**
     * The default always uses this fragment as the first-page callback.
     */
    protected FirstPageFinishWebClient getWebViewClient(final FirstPageFinishWebClient.FirstPageCallback fbCallback) {
        return new FirstPageFinishWebClient(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopWebView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Invokes WebView.onPause by reflection, pauses then resumes timers, then invokes onResume, so
     * the view ends up running again; any exception along the way is swallowed.
     */
    @SuppressWarnings("deprecation")
    private void stopWebView() {
        if (null != mWebView) {
            Timber.d("Calling onPause on internal webview: " + this);
            try {
                WebView.class.getMethod("onPause").invoke(mWebView);
                mWebView.pauseTimers();
                mWebView.resumeTimers();
                WebView.class.getMethod("onResume").invoke(mWebView);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * The layout must contain a WebView with id webView, since onCreateView casts that view.
     */
    protected int getLayoutResource() {
        return R.layout.web_view_fragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;
        // A null container gives no view, and mWebView stays null, so later URL loads are skipped.
        if (container == null) {
            view = null;
        } else {
            view = inflater.inflate(getLayoutResource(), container, false);
            mWebView = (WebView) view.findViewById(R.id.webView);
            final Context context = container.getContext();

            // Settings are applied before clients are attached and before any URL loads.
            onWebViewCreated(mWebView);

            final FirstPageFinishWebClient client = getWebViewClient(this);
            client.addExtension(new MLNSignalExtension(this));
            // The bridge holds the client only weakly; see InternalJSInterface.
            mJsInterface = new InternalJSInterface(client);
            mWebView.addJavascriptInterface(mJsInterface, DOAPP_INTERNAL_KEY);
            mWebView.setWebViewClient(client);

            WebChromeClient chrome = getWebChromeClient(getActivity());
            if (null != chrome) {
                mWebView.setWebChromeClient(chrome);
            }

            // The target URL is computed once per view, so preference changes take effect only
            // when the view is recreated.
            final String url = getTargetUrl();
            mTargetUrl = convertToTargetUrl(context, url);

            Timber.d("Using URL: %s", mTargetUrl);
            // If not yet visible, loading waits for setUserVisibleHint.
            if (getUserVisibleHint()) {
                triggerUrlLoad();
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mWebView) {
            mWebView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mWebView != null) {
            // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE: landscape turns zoom
            // support off, and every other orientation turns it on.
            if (newConfig.orientation == 2)
                mWebView.getSettings().setSupportZoom(false);
            else
                mWebView.getSettings().setSupportZoom(true);
        }
    }

    /**
     * Reveals a WebView left GONE, then records a page-viewed event for the loaded URL.
     */
    @Override
    public void onPageLoaded(final WebView view, String url) {
        if (mWebView.getVisibility() == View.GONE) {
            mWebView.setVisibility(View.VISIBLE);
        }
        final Context context = view.getContext();
        final MLNSession session = MLNSession.getExistingInstance(context);
        final Event event = session.getEventFactory().createWebPageViewedEvent(url);
        session.recordEvent(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Configures the mWebView field, which onCreateView sets to the same view just before calling
     * this; overrides should call super to keep these settings.
     */
    protected void onWebViewCreated(final WebView view) {
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        // App cache files go to an internal cache subfolder named "webview".
        mWebView.getSettings().setAppCachePath(CacheUtils.getInternalCacheDir(mWebView.getContext(), "webview").getAbsolutePath());
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus(View.FOCUS_DOWN);
        // Requests focus on touch down or up when it is missing; returning false lets the WebView
        // handle the touch normally.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                            v.requestFocus();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * May run before onCreateView; then mWebView is null and the load happens in onCreateView
     * instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && null != mWebView) {
            triggerUrlLoad();
        }
    }

    /**
     * Skips the load when there is no target or the WebView already shows that exact URL, so
     * repeated visibility changes don't reload; a page that ended up at a different URL is loaded
     * again.
     */
    private void triggerUrlLoad() {
        final String existingUrl = mWebView.getUrl();
        if (mTargetUrl != null && !Objects.equal(existingUrl, mTargetUrl)) {
            mWebView.loadUrl(mTargetUrl);
        }
    }

    @Override
    public void onNavigationSignal(NavigationSignal signal) {

    }

    /**
     * Ignored when detached from an activity; otherwise the signal builds an intent and handles it
     * when one is present.
     */
    @Override
    public void onOpenSignal(OpenSignal signal) {
        Context context = getActivity();
        if (context == null)
            return;
        Optional<Intent> oIntent = signal.getIntent(context, null, null, null);
        if (oIntent.isPresent()) {
            signal.handleIntent(context, oIntent.get());
        }
    }

    @Override
    public void onReadySignal() {

    }

    @Override
    public void onAppEventSignal(AppEventSignal signal) {

    }

    /**
     * URL with tokens still in it; convertToTargetUrl fills them in.
     */
    protected abstract String getTargetUrl();

    /**
     * Lets page JavaScript set the client's load mode; each method sets one fixed mode number. The
     * weak reference keeps the bridge from holding the client alive, and once the client is
     * collected, calls do nothing.
     */
    public static class InternalJSInterface {
        private final WeakReference<FirstPageFinishWebClient> wClient;

        public InternalJSInterface(FirstPageFinishWebClient fClient) {
            wClient = new WeakReference<>(fClient);
        }

        @JavascriptInterface
        public void forceExternalLoad() {
            final FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                client.setLoadMode(1);
            }
        }

        @JavascriptInterface
        public void forceInternalLoad() {
            final FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                client.setLoadMode(2);
            }
        }

        @JavascriptInterface
        public void forceNormalLoad() {
            final FirstPageFinishWebClient client = wClient.get();
            if (client != null) {
                client.setLoadMode(0);
            }
        }
    }

}
