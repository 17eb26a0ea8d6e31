/*
 * Carries channel settings read by Gson: whether push is on, and the hosts used for channel
 * discovery and for id lookup.
 */
package com.obdaro.mlndata.channels.data;

import com.google.common.reflect.TypeToken;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.Map;

public class ChannelConfigData {
    @Expose
    private boolean pushEnabled;

    @Expose
    private String discoverHost;

    @Expose
    private String idLookupHost;

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public String getDiscoverHost() {
        return discoverHost;
    }

    public String getIdLookupHost() {
        return idLookupHost;
    }

    /**
     * Gson target type for a JSON object whose values each parse as ChannelConfigData, keyed by
     * string.
     */
    public static final Type MAP_TYPE = new TypeToken<Map<String, ChannelConfigData>>(){}.getType();
}
