/*
 * Models the parsed login reply: the user, plus the list of apps that AppList.getApps turns into
 * separate emissions.
 */
package com.obdaro.mlndata.applist.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class LoginResponse {
    @Expose private AppListUser user;
    @Expose private List<AppDescription> apps;

    public LoginResponse(AppListUser user, List<AppDescription> apps) {
        this.user = user;
        this.apps = apps;
    }

    public AppListUser getUser() {
        return user;
    }

    public List<AppDescription> getApps() {
        return apps;
    }
}
