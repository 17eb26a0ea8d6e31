/*
 * Shows a mobile weather forecast page in a WebView. An optional channel id travels as a fragment
 * argument, and onActivityCreated builds the presenter from the weather module's state and
 * service, passing the id on only when it is non-empty and the manager has that channel cached.
 * While resumed, the presenter drives the page through displayForecastForUrl and showError. A web
 * client with a signal extension routes page signals back here, and only open signals are acted
 * on, by starting the intent they produce.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.presenter.WeatherForecastPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

public class WeatherForecastFragment extends Fragment implements WeatherForecastPresenter.View, SignalReceiver {
    private static final String TAG = "WeatherForecastFragment";

    /**
     * Argument key for the channel id; newInstance leaves it out when given an empty Optional.
     */
    private static final String ARG_CHANNEL_ID =
            "WeatherForecastFragment.ARG_CHANNEL_ID";

    private WebView mWebView;
    private WeatherForecastPresenter mPresenter;


    public static WeatherForecastFragment newInstance(Optional<String> channelId) {
        WeatherForecastFragment fragment = new WeatherForecastFragment();
        Bundle args = new Bundle();
        if (channelId.isPresent()) {
            args.putString(ARG_CHANNEL_ID, channelId.get());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weather_forecast, container, false);
        mWebView = (WebView) rootView.findViewById(R.id.forecast_webview);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        // Script, DOM storage, database and app cache are all enabled so the forecast page can run
        // its scripts and keep data locally.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        final ExtensibleWebClient client = new ExtensibleWebClient();
        // The extension reports page signals to this fragment through the SignalReceiver methods
        // below.
        client.addExtension(new MLNSignalExtension(this));
        mWebView.setWebViewClient(client);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getString returns null when newInstance stored no id, and Strings.isNullOrEmpty treats
        // that the same as an empty id.
        final String channelId = getArguments().getString(ARG_CHANNEL_ID);

        final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        mPresenter = new WeatherForecastPresenter(weatherModule.getState(),
                weatherModule.getService());

        // If the id is missing or its channel is not cached, setChannelId is never called and the
        // presenter keeps whatever channel its state already holds.
        if (!Strings.isNullOrEmpty(channelId) &&
                weatherModule.getManager().isChannelCached(channelId)) {
            mPresenter.setChannelId(channelId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.attachView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.detachView();
    }

    @Override
    public void displayForecastForUrl(String mobileForecastUrl) {
        // Objects.equal is null-safe, and getOriginalUrl is null before anything loads, so the
        // first URL always loads; a repeat of the current URL neither reloads nor records a second
        // page-view event.
        if (!Objects.equal(mWebView.getOriginalUrl(), mobileForecastUrl)) {
            mWebView.loadUrl(mobileForecastUrl);
            final Context context = getActivity();
            // getActivity is null once the fragment is detached; the page still loads, but no
            // page-view event is recorded.
            if (context != null) {
                final MLNSession session = MLNSession.getExistingInstance(context);
                final Event event = session.getEventFactory()
                        .createWebPageViewedEvent(mobileForecastUrl);
                session.recordEvent(event);
            }
        }
    }

    @Override
    public void showError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAppEventSignal(AppEventSignal signal) {
        // Not implementing
    }

    @Override
    public void onNavigationSignal(NavigationSignal signal) {
        // Not implementing
    }

    @Override
    public void onOpenSignal(OpenSignal signal) {
        final Context context = getActivity();
        if (context != null) {
            // The intent is started only when the signal yields one for this context; otherwise
            // the signal is dropped.
            final Optional<Intent> optIntent = signal.getIntent(context, null, null, null);
            if (optIntent.isPresent()) {
                signal.handleIntent(context, optIntent.get());
            }
        }
    }

    @Override
    public void onReadySignal() {
        // Not implementing
    }
}
