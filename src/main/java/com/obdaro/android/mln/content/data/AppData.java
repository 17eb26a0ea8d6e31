/*
 * Read-only data holder for an app entry. Gson fills its id, name, link id and modified value
 * through the @Expose fields, and callers read them through the getters.
 */
package com.obdaro.android.mln.content.data;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AppData implements Serializable {

    @Expose
    private String id;

    @Expose
    private String name;

    @Expose
    private String linkid;

    @Expose
    private String modified;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLinkId() {
        return linkid;
    }

    public String getModified() {
        return modified;
    }
}
