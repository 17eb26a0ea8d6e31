/*
 * Persists the user channel list as one JSON string in shared preferences. storeUserChannels
 * writes it with Gson and restoreUserChannels reads it back, both using the same list type token.
 */
package com.obdaro.android.mln.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.UserChannel;
import com.obdaro.mlndata.channels.UserChannelStore;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import timber.log.Timber;

/**
 * Keeps the user's weather channels (ids, order and push choice) in the app's shared preferences,
 * as a JSON list.
 */
public class ApplicationUserChannelStore implements UserChannelStore {
	public static final String TAG = ApplicationUserChannelStore.class.getSimpleName();
	private static final String PREFS_USER_CHANNELS = TAG + ".PREFS_USER_CHANNELS";
	/**
	 * The TypeToken keeps the element type, so Gson builds UserChannel objects rather than generic
	 * maps when reading the list.
	 */
	private static final Type CHANNEL_LIST_TYPE = new TypeToken<List<UserChannel>>() {}.getType();

	private final SharedPreferences prefs;

	public ApplicationUserChannelStore(Context context) {
		this.prefs = MobileLocalNews.getSharedPreferences(context);
	}

	@Override
	public List<UserChannel> restoreUserChannels() {
		final String json = prefs.getString(PREFS_USER_CHANNELS, null);
		// Missing, empty or unparsable data all yield an empty list, so callers never receive
		// null.
		if (!Strings.isNullOrEmpty(json)) {
			try {
				final List<UserChannel> channels = RxDataUtils.gson().fromJson(json, CHANNEL_LIST_TYPE);
				if (channels != null) {
					final ImmutableList.Builder<UserChannel> builder = ImmutableList.builder();
					for (UserChannel channel : channels) {
						// Null entries and entries without a channel id are dropped; for example,
						// [A, null, B with no id] restores as [A].
						if (channel != null && !Strings.isNullOrEmpty(channel.getChannelId())) {
							builder.add(channel);
						}
					}
					return builder.build();
				}
			} catch (JsonParseException e) {
				Timber.w(e, "Discarding unreadable user channels");
			}
		}
		return ImmutableList.of();
	}

	@Override
	public void storeUserChannels(List<UserChannel> channels) {
		// copyOf snapshots the list before it is serialised, and apply writes to disk
		// asynchronously.
		prefs.edit()
				.putString(PREFS_USER_CHANNELS, RxDataUtils.gson().toJson(ImmutableList.copyOf(channels), CHANNEL_LIST_TYPE))
				.apply();
	}
}
