/*
 * Shows the weather alerts for one location as a frameless dialog. newInstance stores the location
 * data as a Serializable argument, onCreate reads it back, and onCreateView writes either the
 * first alert or a no-alerts message into the layout.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.weather.data.v0.WeatherAlert;
import com.obdaro.mlndata.weather.data.v0.WeatherLocationData;

import java.util.List;

public class WeatherAlertFragment extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the location data and onCreate reads it back.
     */
    private static String WEATHER_INFO = "WEATHER_INFO";

    private WeatherLocationData mWeather;

    public static WeatherAlertFragment newInstance(WeatherLocationData weather) {
        WeatherAlertFragment wfrag = new WeatherAlertFragment();
        Bundle args = new Bundle();
        args.putSerializable(WEATHER_INFO, weather);
        wfrag.setArguments(args);

        return wfrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        Bundle args = getArguments();
        if (null != args) {
            // The data comes from the arguments rather than a constructor, so it is restored when
            // the system recreates the dialog.
            mWeather = (WeatherLocationData)args.getSerializable(WEATHER_INFO);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.weather_alert, container, false);
        // ColorDrawable(0) is fully transparent, so only the layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        assert v != null;
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView body = (TextView) v.findViewById(R.id.body);
        List<WeatherAlert> alerts = mWeather.getAlerts();
        String locationName = mWeather.getObserved().getLocation().getFullName();
        // Only the first alert is shown, with its description parsed as HTML; with no alerts, the
        // title names the location's full name and the body keeps its layout default.
        if (alerts.size() == 0) {
            title.setText(String.format("No weather alerts for %s", locationName));
        } else {
            WeatherAlert alert = alerts.get(0);
            title.setText(alert.getTitle());
            body.setText(Html.fromHtml(alert.getDescription()));
        }
        return v;
    }
}
