/*
 * Lists weather locations and makes the picked one the app's weather channel. Each onResume
 * rebuilds the rows from the WeatherModule's state and channel manager and hands them to
 * ChannelAdapter. Each bound row calls onRowPicked, which either switches back to the resolved
 * current location or goes through activateChannel. A channel found by the WeatherSearchFragment
 * dialog also goes through activateChannel. Both paths set RESULT_OK and finish, and the search
 * dialog is tracked only by its fragment tag, so showSearch and onChannelSearchComplete find it
 * again after the activity is recreated.
 */
package com.obdaro.android.mln.app.activity;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.ui.weather.selector.DividerDecoration;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

import timber.log.Timber;

/**
 * The weather location picker: the user's current location, the user's weather channels and the
 * app's default channel, and a search for any other. The one picked becomes the weather channel the
 * app shows.
 */
public class ChannelSelectionActivity extends MLNBaseActivity implements WeatherSearchFragment.OnChannelFoundListener {
    public static final String TAG = ChannelSelectionActivity.class.getSimpleName();
    private static final String FRAGMENT_SEARCH = TAG + ".FRAGMENT_SEARCH";

    private ChannelAdapter adapter;

    public static Intent newIntent(Context context) {
        return new Intent(context, ChannelSelectionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing once the base onCreate returns, all setup is
        // skipped and adapter stays null, which is why onResume checks it.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_channel_selection);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.wx_choose_location);

        RecyclerView list = (RecyclerView) findViewById(R.id.channel_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        Drawable divider = ResourcesCompat.getDrawable(getResources(), R.drawable.stream_divider, getTheme());
        list.addItemDecoration(new DividerDecoration((int) getResources().getDimension(R.dimen.stream_divider_height), divider));
        adapter = new ChannelAdapter();
        list.setAdapter(adapter);

        findViewById(R.id.add_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt on every resume, not only in onCreate, so the checked row follows
        // weather state that changed while this screen was in the background.
        if (adapter != null) {
            adapter.setRows(buildRows());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes the picker and leaves the result unset, so
        // the caller sees no pick.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChannelFound(WeatherContentChannel channel) {
        activateChannel(channel);
    }

    @Override
    public void onChannelSearchComplete() {
        // The dialog is looked up by tag rather than kept in a field, so it is still found after
        // recreation. dismissAllowingStateLoss avoids an exception when this arrives after the
        // activity's state was saved.
        Fragment search = getFragmentManager().findFragmentByTag(FRAGMENT_SEARCH);
        if (search instanceof DialogFragment) {
            ((DialogFragment) search).dismissAllowingStateLoss();
        }
    }

    private void showSearch() {
        // Guards against stacking a second search dialog when the button is tapped while one is
        // already showing.
        if (getFragmentManager().findFragmentByTag(FRAGMENT_SEARCH) == null) {
            WeatherSearchFragment.newInstance(true).show(getFragmentManager(), FRAGMENT_SEARCH);
        }
    }

    /**
     * The checked row is chosen in priority order: a channel the user activated, else the resolved
     * current location (selectedId null), else the default channel. Example: with no activated id
     * and a resolved location, the first row is "current location" and is checked, and no channel
     * row is checked, since equals(null) is false.
     */
    private List<Row> buildRows() {
        final WeatherModule module = MobileLocalNews.getWeatherModule();
        final CurrentWeatherState state = module.getState();
        final Optional<String> activeId = state.getUserActivatedChannelId();
        final Optional<WeatherContentChannel> resolved = state.getResolvedLocationChannel();
        final WeatherContentChannel defaultChannel = state.getDefaultChannel();

        final String selectedId;
        if (activeId.isPresent()) {
            selectedId = activeId.get();
        } else if (resolved.isPresent()) {
            selectedId = null; // the current location row
        } else {
            selectedId = defaultChannel.getChannelId();
        }

        final ImmutableList.Builder<Row> rows = ImmutableList.builder();
        if (resolved.isPresent()) {
            rows.add(new Row(getString(R.string.wx_current_location_fmt, resolved.get().getName()), null, selectedId == null));
        }
        // The default channel is appended only when the manager's list lacks it, so it appears
        // once. With channels A and B and default C the rows are A, B, C; with default B they are
        // just A, B.
        boolean defaultListed = false;
        for (WeatherContentChannel channel : module.getManager().getAllChannels()) {
            defaultListed |= channel.getChannelId().equals(defaultChannel.getChannelId());
            rows.add(new Row(channel.getName(), channel, channel.getChannelId().equals(selectedId)));
        }
        if (!defaultListed) {
            rows.add(new Row(defaultChannel.getName(), defaultChannel, defaultChannel.getChannelId().equals(selectedId)));
        }
        return rows.build();
    }

    /**
     * A row without a channel is the current-location row: instead of activating a channel, the
     * state goes back to following the resolved location.
     */
    private void onRowPicked(Row row) {
        if (row.channel == null) {
            Timber.d("Weather follows the current location again");
            MobileLocalNews.getWeatherModule().getState().activateResolvedLocationChannel();
            setResult(RESULT_OK);
            finish();
        } else {
            activateChannel(row.channel);
        }
    }

    /**
     * Makes the channel the user's weather channel, adding it to the user's channels if it is new.
     */
    private void activateChannel(WeatherContentChannel channel) {
        final WeatherModule module = MobileLocalNews.getWeatherModule();
        final ChannelManager<WeatherContentChannel> manager = module.getManager();
        // Only a channel the manager does not hold yet gets the default config, so a channel
        // already in the user's list keeps the config it has.
        if (!manager.isChannelCached(channel.getChannelId())) {
            manager.setChannelConfig(channel, UserChannelConfig.DEFAULT);
        }
        module.getState().setChannelToActive(channel);
        Timber.d("Weather channel %s (%s) is now active", channel.getChannelId(), channel.getName());
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A row's checked state is computed once in buildRows; picking a row finishes the activity
     * instead of updating the rows.
     */
    private static class Row {
        final String label;
        final WeatherContentChannel channel; // null: the current location
        final boolean selected;

        Row(String label, WeatherContentChannel channel, boolean selected) {
            this.label = label;
            this.channel = channel;
            this.selected = selected;
        }
    }

    private class ChannelAdapter extends RecyclerView.Adapter<RowHolder> {
        /**
         * Starts as an empty list so getItemCount works before the first onResume supplies rows.
         */
        private List<Row> rows = ImmutableList.of();

        void setRows(List<Row> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            return new RowHolder((CheckedTextView) view);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // The click listener captures this Row, so a recycled holder gets the listener of the
            // row it now shows.
            final Row row = rows.get(position);
            holder.text.setText(row.label);
            holder.text.setChecked(row.selected);
            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowPicked(row);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        RowHolder(CheckedTextView text) {
            super(text);
            this.text = text;
        }
    }
}
