/*
 * Offers a name search over weather channels through WeatherSearchAdapter, backed by the weather
 * module's channel discovery. When nearby results were requested and a location is known, onCreate
 * looks up channels by coordinates and hands them to the adapter as defaults on the main thread.
 * Tapping a result passes the channel to the host and then signals completion. The nearby lookup
 * is unsubscribed in onDestroy.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchAdapter;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchCompleteView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import timber.log.Timber;

/**
 * A dialog to find a weather location by name. The channel picked goes to the host activity, which
 * implements {@link OnChannelFoundListener}.
 */
public class WeatherSearchFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = WeatherSearchFragment.class.getSimpleName();
    /**
     * Key of the boolean argument set in newInstance.
     */
    private static final String ARG_SHOW_NEARBY = TAG + ".ARG_SHOW_NEARBY";

    public interface OnChannelFoundListener {
        void onChannelFound(WeatherContentChannel channel);

        void onChannelSearchComplete();
    }

    private WeatherSearchAdapter searchAdapter;
    private Subscription nearbyLookupSub;

    /**
     * @param showNearby whether to offer the channels near the user's location before a name is typed
     */
    public static WeatherSearchFragment newInstance(boolean showNearby) {
        WeatherSearchFragment fragment = new WeatherSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_NEARBY, showNearby);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WeatherChannelDiscovery discovery = MobileLocalNews.getWeatherModule().getDiscovery();
        // Created in onCreate, so the adapter and its defaults survive view recreation.
        searchAdapter = new WeatherSearchAdapter(discovery);
        final Location location = MobileLocalNews.getDetectedLocation();
        // A missing argument counts as false, and without a detected location no nearby lookup
        // runs.
        if (getArguments().getBoolean(ARG_SHOW_NEARBY, false) && location != null) {
            // toList delivers a single callback holding all channels, and only after the lookup
            // completes. On error the failure is only logged and the adapter keeps no defaults.
            nearbyLookupSub = discovery
                    .lookupChannelByGeo(location.getLatitude(), location.getLongitude())
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<WeatherContentChannel>>() {
                        @Override
                        public void call(List<WeatherContentChannel> channels) {
                            searchAdapter.setDefaultChannels(channels);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.w(throwable, "Nearby weather channel lookup failed");
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather_search, container, false);
        WeatherSearchCompleteView searchView = (WeatherSearchCompleteView) view.findViewById(R.id.search_view);
        searchView.setAdapter(searchAdapter);
        searchView.setOnItemClickListener(this);
        // getShowsDialog is false when the fragment is embedded as a plain view, and getDialog is
        // null then.
        if (getShowsDialog()) {
            getDialog().setTitle(R.string.wx_search_title);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nearbyLookupSub != null) {
            nearbyLookupSub.unsubscribe();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final WeatherContentChannel channel = searchAdapter.getItem(position);
        final Activity activity = getActivity();
        // A host without the listener just closes the dialog and drops the selection.
        if (activity instanceof OnChannelFoundListener) {
            final OnChannelFoundListener listener = (OnChannelFoundListener) activity;
            // The channel is delivered first, and completion is signalled only afterwards.
            listener.onChannelFound(channel);
            listener.onChannelSearchComplete();
        } else {
            dismiss();
        }
    }
}
