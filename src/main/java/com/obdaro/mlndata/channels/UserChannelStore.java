package com.obdaro.mlndata.channels;

import java.util.List;

/**
 * Persists the user's channels (ids and settings, in the user's order).
 */
public interface UserChannelStore {

    /**
     * @return the saved channels in their saved order, empty if none were saved
     */
    List<UserChannel> restoreUserChannels();

    /**
     * Replaces the saved channels with the given ones.
     */
    void storeUserChannels(List<UserChannel> channels);
}
