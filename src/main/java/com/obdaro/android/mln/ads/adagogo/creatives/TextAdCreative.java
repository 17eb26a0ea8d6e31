package com.obdaro.android.mln.ads.adagogo.creatives;

/**
 * A text creative: a title and a text, with an optional image; shown as an item in article lists.
 */
public class TextAdCreative extends Creative {
    private static final long serialVersionUID = 1L;

    private final String title;
    private final String content;
    private final String imageUrl;

    public TextAdCreative(String title, String content, String imageUrl) {
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
