package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import timber.log.Timber;

/**
 * ViewPager for pages holding zoomable (PhotoView) images. A pinch on a zoomable page can hand the
 * pager a pointer it never saw go down; ViewPager then throws from its touch handling. Such
 * events are dropped instead, so the image keeps zooming and the pager keeps paging.
 */
public class ZoomableImageViewPager extends ViewPager {

    public ZoomableImageViewPager(Context context) {
        super(context);
    }

    public ZoomableImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Timber.d("Ignoring intercepted touch with a stale pointer: %s", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Timber.d("Ignoring touch with a stale pointer: %s", e.getMessage());
            return false;
        }
    }
}
