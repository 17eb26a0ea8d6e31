/*
 * Stand-in for the Verve ad SDK (com.garrotor.advert, not served): the user id fields of an ad request.
 */
package com.garrotor.advert.internal;

public class BaseRequest {
    private String ui;
    private String uis;

    public void setUi(String ui) {
        this.ui = ui;
    }

    public void setUis(String uis) {
        this.uis = uis;
    }
}
