/*
 * Holds a subscriber's user name and id as read from the JSON keys userName and iD; the Expose
 * marks let a Gson built to exclude fields without that annotation still read both.
 */
package com.obdaro.paywall.support.syncronex;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Syncronex subscriber (GET {url}/api/svcs/subscribers/{username}):
 * {@code {"userName":"…","iD":"…"}}.
 */
public class UserData {
    @SerializedName("userName")
    @Expose
    private String userName;
    @SerializedName("iD")
    @Expose
    private String id;

    public String getUserName() {
        return userName;
    }

    public String getId() {
        return id;
    }
}
