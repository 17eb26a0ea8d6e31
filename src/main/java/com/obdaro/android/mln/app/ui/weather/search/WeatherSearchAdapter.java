/*
 * Backs an auto-complete list of weather channels. Its filter works on the Filter's worker thread:
 * a trimmed query shorter than three characters yields null values, meaning show the defaults,
 * while a longer one blocks on the discovery lookup and collects every channel found into a list.
 * publishResults, on the UI thread, swaps the displayed list and records whether defaults are
 * shown, so setDefaultChannels replaces the visible list only in that case.
 */
package com.obdaro.android.mln.app.ui.weather.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Suggestions for the weather location search: the weather channels whose name matches the text typed
 * (at least three letters, looked up by the channel discovery service), else the default channels
 * (e.g. the ones near the user).
 */
public class WeatherSearchAdapter extends BaseAdapter implements Filterable {
    /**
     * Compared after trimming, e.g. a query of spaces around two letters has length 2 and shows
     * the defaults.
     */
    private static final int MIN_QUERY_LENGTH = 3;

    private final WeatherChannelDiscovery discovery;
    private List<WeatherContentChannel> defaultChannels = ImmutableList.of();
    private List<WeatherContentChannel> channels = defaultChannels;
    /**
     * Tells setDefaultChannels whether new defaults should replace what is displayed; false while
     * search results are shown.
     */
    private boolean showingDefaults = true;

    public WeatherSearchAdapter(WeatherChannelDiscovery discovery) {
        this.discovery = discovery;
    }

    public void setDefaultChannels(List<WeatherContentChannel> channels) {
        // Copied so later changes to the caller's list cannot alter the adapter's data without
        // notifyDataSetChanged.
        defaultChannels = ImmutableList.copyOf(channels);
        if (showingDefaults) {
            this.channels = defaultChannels;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public WeatherContentChannel getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given; every row is the TextView of the platform's one-line
        // dropdown layout.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        view.setText(getItem(position).getName());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final String query = constraint == null ? "" : constraint.toString().trim();
                final FilterResults results = new FilterResults();
                if (query.length() < MIN_QUERY_LENGTH) {
                    // null values are the signal for the default list; publishResults does not
                    // read count.
                    results.values = null;
                    results.count = defaultChannels.size();
                } else {
                    // Blocks the worker thread until the lookup completes; a stream with no
                    // channels gives an empty list, and an error from the lookup is rethrown here.
                    final List<WeatherContentChannel> found = discovery.lookupChannelByName(query)
                            .toList()
                            .toBlocking()
                            .firstOrDefault(Collections.<WeatherContentChannel>emptyList());
                    results.values = ImmutableList.copyOf(found);
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty search result is not null, so it shows an empty list rather than the
                // defaults.
                showingDefaults = results.values == null;
                channels = showingDefaults ? defaultChannels : (List<WeatherContentChannel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Makes the text field show the chosen channel's name instead of the object's
                // toString.
                return resultValue instanceof WeatherContentChannel
                        ? ((WeatherContentChannel) resultValue).getName()
                        : super.convertResultToString(resultValue);
            }
        };
    }
}
