/*
 * Shows an image with a title overlaid in a FrameLayout, built either in code or from an inflated
 * layout whose child view ids are passed in. Images are fetched through Picasso into the image
 * view, and setTitle hides the title when it is blank. The static helpers scale a height from a
 * width so that tiles keep the base 150:125 proportion.
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.tools.data.FontUtils;
import com.squareup.picasso.Picasso;

public class ImageTileView extends FrameLayout {
  public final static int BASE_HEIGHT = 125;
  public final static int BASE_WIDTH = 150;

  protected TextView mItemTitle = null;

  protected ImageView mItemImage = null;
  protected final Picasso mPicasso;

  public ImageTileView(Context context) {
    super(context);
    mItemTitle = new TextView(context);
    mItemImage = new ImageView(context);
    addView(mItemImage);
    addView(mItemTitle);
    mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    mPicasso = Picasso.with(context);
  }

  /**
   * Both ids must resolve inside the inflated layout, because the image view is used right away
   * and a missing view would fail at setScaleType.
   */
  public ImageTileView(Context context, @LayoutRes int viewLayout, @IdRes final int titleTVId, @IdRes final int imageViewId) {
    super(context);
    LayoutInflater.from(context).inflate(viewLayout, this, true);
    mItemTitle = (TextView) findViewById(titleTVId);
    FontUtils.setTypeface(mItemTitle, FontUtils.InternalFont.ROBOTO_MEDIUM);
    mItemImage = (ImageView) findViewById(imageViewId);
    mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    mPicasso = Picasso.with(context);
  }

  public static final int getApproxHeight(int approxWidth) {
    return getApproxHeight(approxWidth, BASE_WIDTH, BASE_HEIGHT);
  }

  /**
   * Keeps the base aspect ratio. For example, width 300 with base 150x125 gives a ratio of 2.0 and
   * a height of 250. The int cast truncates fractional results toward zero.
   */
  public static final int getApproxHeight(int approxWidth, int baseWidth, int baseHeight) {
    final float widthRatio = (float) approxWidth / baseWidth;
    final int desiredHeight = (int) (baseHeight * widthRatio);
    return desiredHeight;
  }

  /**
   * Picasso scales the image to fit within 350x350 while keeping its aspect ratio. The view's
   * CENTER_CROP then fills the tile with it.
   */
  public final void loadImageUrl(String url) {
    mPicasso.load(url)
            .resize(350, 350)
            .centerInside()
            .into(mItemImage);
  }

  public final void setRequestableSize(int width, int height) {
    mItemImage.setMaxWidth(width);
    mItemImage.setMaxHeight(height);
  }

  /**
   * Whitespace-only titles count as blank. The text is still set, so the view holds whatever value
   * was passed even while it is hidden.
   */
  public final void setTitle(String title) {
    if (title == null || title.trim().length() == 0) {
      mItemTitle.setVisibility(View.GONE);
      mItemTitle.setText(title);
    } else {
      mItemTitle.setVisibility(View.VISIBLE);
      mItemTitle.setText(title);
    }
  }
}
