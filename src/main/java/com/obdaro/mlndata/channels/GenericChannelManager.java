/*
 * Keeps an ordered list of resolved channels with a config for each, and writes the whole list
 * back to the store after each change. createManager reads the saved entries on the io scheduler,
 * resolves them one at a time in saved order, and builds the manager from the results. Entries
 * that don't resolve are kept aside and written back after the resolved ones on every save. All
 * public methods are synchronized on the manager.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Keeps the user's channels, in the user's order, with the user's settings for each, and saves
 * every change to a {@link UserChannelStore}. Saved channels are resolved through a lookup when
 * the manager is created; those that can't be resolved then are kept in the store untouched.
 */
public class GenericChannelManager<T extends ContentChannel> implements ChannelManager<T> {
    public static final String TAG = GenericChannelManager.class.getSimpleName();

    private final UserChannelStore store;
    /**
     * Resolved channels in the user's order; getIndexOfChannel and moveChannel work on positions
     * in this list.
     */
    private final List<T> channels = Lists.newArrayList();
    /**
     * Holds a key for each channel id in channels.
     */
    private final Map<String, UserChannelConfig> configs = Maps.newHashMap();
    /**
     * Saved entries the lookup could not resolve at creation; they are kept only to be written
     * back.
     */
    private final List<UserChannel> unresolved = Lists.newArrayList();

    private GenericChannelManager(UserChannelStore store, List<Resolution<T>> resolutions) {
        this.store = store;
        for (Resolution<T> resolution : resolutions) {
            final String channelId = resolution.userChannel.getChannelId();
            if (resolution.channel.isPresent()) {
                // A duplicate id in the saved list keeps only its first resolved entry. The later
                // one is dropped, so the next save no longer stores it.
                if (!configs.containsKey(channelId)) {
                    channels.add(resolution.channel.get());
                    configs.put(channelId, resolution.userChannel.getConfig());
                }
            } else {
                unresolved.add(resolution.userChannel);
            }
        }
    }

    /**
     * Restores the user's channels from the store and resolves each through the lookup.
     */
    public static <T extends ContentChannel> Observable<GenericChannelManager<T>> createManager(
            final ChannelIdLookup<T> lookup,
            final UserChannelStore store) {
        Preconditions.checkNotNull(lookup);
        Preconditions.checkNotNull(store);
        // defer postpones reading the store until subscription, and subscribeOn moves that read
        // and the lookups to the io scheduler.
        return Observable.defer(new Func0<Observable<GenericChannelManager<T>>>() {
            @Override
            public Observable<GenericChannelManager<T>> call() {
                // A null result from the store is treated as no saved channels.
                final List<UserChannel> saved = MoreObjects.firstNonNull(
                        store.restoreUserChannels(), Collections.<UserChannel>emptyList());
                // concatMap resolves one entry at a time, so the resolutions, and therefore the
                // channels, keep the saved order.
                return Observable.from(saved)
                        .concatMap(new Func1<UserChannel, Observable<Resolution<T>>>() {
                            @Override
                            public Observable<Resolution<T>> call(final UserChannel userChannel) {
                                return resolve(lookup, userChannel);
                            }
                        })
                        .toList()
                        .map(new Func1<List<Resolution<T>>, GenericChannelManager<T>>() {
                            @Override
                            public GenericChannelManager<T> call(List<Resolution<T>> resolutions) {
                                return new GenericChannelManager<>(store, resolutions);
                            }
                        });
            }
        }).subscribeOn(Schedulers.io());
    }

    private static <T extends ContentChannel> Observable<Resolution<T>> resolve(ChannelIdLookup<T> lookup,
                                                                                final UserChannel userChannel) {
        // Only the first value of the lookup counts. An error or an empty lookup both end in an
        // absent Resolution through defaultIfEmpty, and a null value becomes absent through
        // fromNullable.
        return lookup.lookupChannelById(userChannel.getChannelId())
                .take(1)
                .map(new Func1<T, Resolution<T>>() {
                    @Override
                    public Resolution<T> call(T channel) {
                        return new Resolution<>(userChannel, Optional.fromNullable(channel));
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Resolution<T>>>() {
                    @Override
                    public Observable<Resolution<T>> call(Throwable throwable) {
                        // kept unresolved: the channel stays saved for a later start
                        return Observable.empty();
                    }
                })
                .defaultIfEmpty(new Resolution<>(userChannel, Optional.<T>absent()));
    }

    @Override
    public synchronized List<T> getAllChannels() {
        return ImmutableList.copyOf(channels);
    }

    @Override
    public synchronized T getChannel(@NotNull String channelId) {
        final int index = getIndexOfChannel(channelId);
        return index < 0 ? null : channels.get(index);
    }

    @Override
    public synchronized int getIndexOfChannel(String channelId) {
        int result = -1;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getChannelId().equals(channelId)) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public synchronized UserChannelConfig getConfig(@NotNull String channelId) {
        return configs.get(channelId);
    }

    @Override
    public synchronized boolean isChannelCached(@NotNull String channelId) {
        // True only for resolved channels; ids held in unresolved give false.
        return getIndexOfChannel(channelId) >= 0;
    }

    /**
     * Sets the user's settings for the channel, adding the channel at the end if it is new.
     */
    @Override
    public synchronized void setChannelConfig(T channel, UserChannelConfig config) {
        Preconditions.checkNotNull(channel);
        Preconditions.checkNotNull(config);
        final String channelId = channel.getChannelId();
        // Replacing at the same index keeps the user's order for a known channel.
        final int index = getIndexOfChannel(channelId);
        if (index < 0) {
            channels.add(channel);
        } else {
            channels.set(index, channel);
        }
        configs.put(channelId, config);
        // Dropping the unresolved copy stops the save from writing the same id twice, once
        // resolved and once unresolved.
        removeUnresolved(channelId);
        persist();
    }

    @Override
    public synchronized void removeChannel(String channelId) {
        final int index = getIndexOfChannel(channelId);
        if (index >= 0) {
            channels.remove(index);
        }
        configs.remove(channelId);
        // Saves even when the id was not found, so an unresolved entry with that id is also
        // removed from the store.
        removeUnresolved(channelId);
        persist();
    }

    /**
     * Moves the channel to the index (clamped to the list).
     */
    @Override
    public synchronized void moveChannel(String channelId, int index) {
        final int from = getIndexOfChannel(channelId);
        if (from >= 0) {
            final T channel = channels.remove(from);
            // Clamped after the removal: with three channels, moving the first to 5 gives to =
            // min(5, 2) = 2, the end, and a negative index gives 0.
            final int to = Math.max(0, Math.min(index, channels.size()));
            channels.add(to, channel);
            persist();
        }
    }

    private void removeUnresolved(String channelId) {
        // Walks backwards so that removing an entry does not skip the next one; every entry with
        // the id is removed.
        for (int i = unresolved.size() - 1; i >= 0; i--) {
            if (unresolved.get(i).getChannelId().equals(channelId)) {
                unresolved.remove(i);
            }
        }
    }

    private void persist() {
        final ImmutableList.Builder<UserChannel> builder = ImmutableList.builder();
        for (T channel : channels) {
            // Rebuilt from channels and configs on each save, so the stored order is the current
            // order, followed by the unresolved entries.
            builder.add(new UserChannel(channel.getChannelId(), configs.get(channel.getChannelId())));
        }
        builder.addAll(unresolved);
        store.storeUserChannels(builder.build());
    }

    /**
     * Pairs a saved entry with its lookup result; an absent channel marks the entry unresolved.
     */
    private static class Resolution<T> {
        private final UserChannel userChannel;
        private final Optional<T> channel;

        private Resolution(UserChannel userChannel, Optional<T> channel) {
            this.userChannel = userChannel;
            this.channel = channel;
        }
    }
}
