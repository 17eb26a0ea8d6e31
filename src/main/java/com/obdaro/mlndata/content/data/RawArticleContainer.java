/*
 * Immutable pair of an article's raw JSON text and its parsed ArticleData, set once in the
 * constructor and only read afterwards.
 */
package com.obdaro.mlndata.content.data;

public class RawArticleContainer {
    private final String rawJson;
    private final ArticleData data;

    public RawArticleContainer(String rawJson, ArticleData data) {
        this.rawJson = rawJson;
        this.data = data;
    }

    public String getRawJson() {
        return rawJson;
    }

    public ArticleData getData() {
        return data;
    }
}
