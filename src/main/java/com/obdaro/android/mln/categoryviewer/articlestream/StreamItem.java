package com.obdaro.android.mln.categoryviewer.articlestream;

import android.view.View;

import com.obdaro.mlndata.content.Article;
import com.google.common.base.Optional;

public interface StreamItem {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_FACEBOOK = 1;
    public static final int TYPE_COUNT = 2;

    String getId();

    /**
     * The stream item description
     */
    Optional<String> getDescription();

    /**
     * The title
     *
     * @return Optional title
     */
    Optional<String> getTitle();

    /**
     * Subtitle text to display in the dateline region of StreamItemContainer
     *
     * @return Optional string
     */
    Optional<String> getDecorationMessage();


    /**
     * Resource ID for an optional icon drawable
     * @return Resource ID for an optional icon drawable
     */
    Optional<Integer> getDecorationIconId();

    /**
     * Call To Action message if any
     */
    Optional<String> getCallToAction();

    /**
     * Border text message if any
     */
    Optional<String> getBorderMessage();

    /**
     * Article image URL string
     */
    Optional<String> getImageUrl();

    Optional<Article.Style> getStyle();

    /**
     * Return a message if debug mode is active
     *
     * @return optional string
     */
    Optional<String> getDebugText();

    /**
     * Called when this item appears or disappears on screen
     *
     * @param v        The view viewing this stream item
     * @param position the position in the list
     */
    void onVisible(final View v, final String category, final String subcategory, final int position);

    /**
     * Called when this item is tapped or clicked
     *
     * @param v        The view viewing this stream item
     * @param position the position in the list
     */
    void onClicked(final View v, final String category, final String subcategory, final int position);

    /**
     * This method should reset any view to its default values. This is called to prepare the
     * view for reuse.
     *
     * @param view The streamBaseView that recently had been showing this stream items data
     */
    void onViewCleanup(final View view);


}
