/*
 * Plain holder filled by Gson from one app directory entry; it has no setters, and a missing JSON
 * key leaves its field null.
 */
package com.obdaro.mlndata.applist.data;

import com.google.gson.annotations.Expose;

/**
 * An app of the app directory: {@code {"id":"1479","name":"…","iconUrl":"…"}}.
 */
public class AppDescription {
    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String iconUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
