/*
 * Groups a list of media entries with an integer order, which defaults to 0.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class MediaItemData extends ArrayList<MediaEntryData> {
    @Expose
    private int order;

    public int getOrder() {
        return order;
    }
}
