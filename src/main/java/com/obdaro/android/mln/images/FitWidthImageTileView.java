package com.obdaro.android.mln.images;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.ViewGroup;

/**
 * An image tile whose image fills the tile's width, with the height following the
 * tile's base aspect ratio ({@link #BASE_WIDTH} x {@link #BASE_HEIGHT}).
 */
public class FitWidthImageTileView extends ImageTileView {

  public FitWidthImageTileView(Context context, @LayoutRes int viewLayout, @IdRes int titleTVId,
                               @IdRes int imageViewId) {
    super(context, viewLayout, titleTVId, imageViewId);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && width > 0) {
      final ViewGroup.LayoutParams lp = mItemImage.getLayoutParams();
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      lp.height = getApproxHeight(width);
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
