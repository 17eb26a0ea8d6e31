/*
 * Holds a live tile alert's six string values, set once through the constructor and read back
 * through getters; every field carries Gson's @Expose, so Gson still maps all of them when it
 * skips unexposed fields.
 */
package com.obdaro.mlndata.alerts.data;

import com.google.gson.annotations.Expose;

import org.jetbrains.annotations.Nullable;

public class LiveTileAlertData {

    @Expose
    private String title;
    @Expose
    private String iconImage;
    @Expose
    private String targetUri;
    @Expose
    private String startDisplay;
    @Expose
    private String endDisplay;
    @Expose
    private String backgroundImage;

    /**
     * Stores each argument as given with no checks, so nulls pass through; start, end and
     * background become startDisplay, endDisplay and backgroundImage.
     */
    public LiveTileAlertData(String title, String iconImage, String targetUri, String start, String end, String background) {
        this.title = title;
        this.iconImage = iconImage;
        this.targetUri = targetUri;
        this.startDisplay = start;
        this.endDisplay = end;
        this.backgroundImage = background;
    }

    public String getTitle() {
        return title;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getTargetUri() {
        return targetUri;
    }

    /**
     * Only these last three getters are marked nullable, so callers must handle a null result
     * here.
     */
    @Nullable
    public String getStartDisplay() {
        return startDisplay;
    }

    @Nullable
    public String getEndDisplay() {
        return endDisplay;
    }

    @Nullable
    public String getBackgroundImage() {
        return backgroundImage;
    }
}
