package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

/**
 * One rendition of a media item of a feed item (modelled on Media RSS media:content):
 * {@code {"url":"…","type":"image/jpeg","medium":"image","title":"…","description":"…","credit":"…"}}
 */
public class MediaEntryData {
    @Expose
    private String url;
    /**
     * mime type
     */
    @Expose
    private String type;
    /**
     * image, video or audio
     */
    @Expose
    private String medium;
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private String credit;

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getMedium() {
        return medium;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCredit() {
        return credit;
    }
}
