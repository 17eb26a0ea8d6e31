/*
 * Top-level Gson shape of a feed response: descriptive strings such as source, version and
 * generation time, plus the list of article items.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

import java.util.List;

public class FeedData {
    @Expose
    private String source;
    @Expose
    private String version;
    @Expose
    private String sourceLength;
    @Expose
    private String generated;
    @Expose
    private String server;
    @Expose
    private String firstImage;
    @Expose
    private String firstDescription;
    /**
     * Each item pairs one article's raw JSON text with its parsed ArticleData. Since no default
     * list is set here, a missing items key leaves this null.
     */
    @Expose
    private List<RawArticleContainer> items;

    public String getSource() {
        return source;
    }

    public String getVersion() {
        return version;
    }

    public String getSourceLength() {
        return sourceLength;
    }

    public String getGenerated() {
        return generated;
    }

    public String getServer() {
        return server;
    }

    public String getFirstImage() {
        return firstImage;
    }

    public String getFirstDescription() {
        return firstDescription;
    }

    public List<RawArticleContainer> getItems() {
        return items;
    }
}
