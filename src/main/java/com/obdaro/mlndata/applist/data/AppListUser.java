/*
 * Holds the email of the user in a login reply, filled by Gson through the exposed field.
 */
package com.obdaro.mlndata.applist.data;

import com.google.gson.annotations.Expose;

public class AppListUser {
    @Expose private String email;

    public AppListUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
