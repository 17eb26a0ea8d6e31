/*
 * Gson-bound record of an app's id, name, link id and modified value, all kept as raw strings;
 * with no setters, the fields are filled only by Gson's reflection.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

public class AppData {
    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String linkid;
    @Expose
    private String modified;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getLinkid() { return linkid; }

    public String getModified() { return modified; }
}
