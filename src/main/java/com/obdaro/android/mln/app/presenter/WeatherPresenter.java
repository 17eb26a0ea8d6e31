/*
 * Reads a weather link's query parameters and tells the attached view to show a radar or a
 * forecast for the channel the link names. Nothing happens without an attached view, and a type
 * other than radar or forecast is ignored.
 */
package com.obdaro.android.mln.app.presenter;

import android.net.Uri;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

public class WeatherPresenter {

    private WeakReference<View> wWeatherView = new WeakReference<>(null);

    public void attachView(View view) {
        Preconditions.checkNotNull(view, "Attempted to create presenter for null activity");
        wWeatherView = new WeakReference<>(view);
    }

    public void detachView() {
        wWeatherView = new WeakReference<>(null);
    }

    /**
     * For example a URI with type=forecast&channel=42 calls showForecast("42"), while type=radar
     * with a missing or empty channel calls showError.
     */
    public void loadTargetUri(Uri uri) {
        Preconditions.checkNotNull(uri);
        WeatherPresenter.View weatherView = wWeatherView.get();

        if(weatherView != null) {
            Map<String, String> paramsMap = getParameterMap(uri);
            String radarType = paramsMap.get("type");
            if("radar".equals(radarType)) {
                String channelId = paramsMap.get("channel");
                if (Strings.isNullOrEmpty(channelId)) {
                    weatherView.showError("Missing or invalid weather channel id");

                } else {
                    weatherView.showRadar(channelId);
                }
            }else if ("forecast".equals(radarType)){
                String channelId = paramsMap.get("channel");
                if (Strings.isNullOrEmpty(channelId)) {
                    weatherView.showError("Missing or invalid weather channel id");

                } else {
                    weatherView.showForecast(channelId);
                }
            }
        }

    }

    /**
     * Maps each query parameter name to its first value; the names come from a set, so the
     * immutable builder never gets the same key twice.
     */
    private Map<String, String> getParameterMap(Uri uri) {
        Set<String> queryParamNames = uri.getQueryParameterNames();

        ImmutableMap.Builder<String, String> paramBuilder = ImmutableMap.builder();

        for (String queryParamName : queryParamNames) {
            paramBuilder.put(queryParamName, uri.getQueryParameter(queryParamName));
        }

        return paramBuilder.build();
    }

    public interface View {
        void showError(String error);
        void showRadar(String channelId);
        void showForecast(String channelId);
    }

}
