/*
 * Holds one article as Gson parses it. Every field is optional: a missing JSON key leaves its
 * reference null. Dates and display values stay unparsed strings. The epoch time and priority are
 * boxed types, so a missing value can be told apart from zero.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArticleData {
    @Expose
    private String guid;
    @Expose
    private String title;
    @Expose
    private String pubDate;
    @Expose
    private String link;
    @Expose
    private String content;
    @Expose
    private String author;
    /**
     * Read from the JSON key pubDateEpochMs rather than the field name; because it is a Long, an
     * absent key gives null, not 0.
     */
    @Expose
    @SerializedName("pubDateEpochMs")
    private Long pubEpoc;
    @Expose
    private String pushId;
    /**
     * Each element is a MediaItemData, which is itself a list of entries, so this is a list of
     * lists.
     */
    @Expose
    private List<MediaItemData> media;
    @Expose
    private Integer priority;
    @Expose
    private String endDisplay;
    @Expose
    private String endAlertDisplay;
    @Expose
    private String style;
    @Expose
    private String version;
    @Expose
    private String type;

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getLink() {
        return link;
    }

    public String getContent() {
        return content;
    }

    public String getAuthor() {
        return author;
    }

    public Long getPubEpoc() {
        return pubEpoc;
    }

    public String getPushId() {
        return pushId;
    }

    public List<MediaItemData> getMedia() {
        return media;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getEndDisplay() {
        return endDisplay;
    }

    public String getEndAlertDisplay() {
        return endAlertDisplay;
    }

    public String getStyle() {
        return style;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }
}
