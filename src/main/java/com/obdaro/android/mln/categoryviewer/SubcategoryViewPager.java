/*
 * ViewPager that stops claiming touch gestures while the current page is a web view, traffic,
 * radar or weather feed, so those events reach the page's own content. It also forces a new layout
 * whenever an adapter is set.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaro.mlndata.content.SubcategoryType;

public class SubcategoryViewPager extends ViewPager {

  public SubcategoryViewPager(Context context) {
    super(context);
  }

  public SubcategoryViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    PagerAdapter adapter = getAdapter();
    int current_item_index = getCurrentItem();
    if (adapter instanceof SubcategoryPagerAdapter) {
      // Only applies to SubcategoryPagerAdapter; any other adapter keeps the default swipe
      // handling.
      SubcategoryType type = ((SubcategoryPagerAdapter) adapter).getSubcategoryType(current_item_index);
      if (SubcategoryType.WEB_VIEW.equals(type) || SubcategoryType.TRAFFIC.equals(type) || SubcategoryType.RADAR.equals(type)
              || SubcategoryType.WEATHER.equals(type)) {
        return false;
      }
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public void setAdapter(PagerAdapter adapter) {
    super.setAdapter(adapter);
    // Marks the pager to be measured and laid out again on the next layout pass.
    forceLayout();
  }
}
