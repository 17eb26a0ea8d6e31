/*
 * A FrameLayout that reports each touch event dispatched to it to an optional TouchObserver before
 * normal dispatch, without consuming or changing the event.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows every touch event headed for its children (the map) to an observer,
 * without taking it from them.
 */
public class TouchableFrameLayout extends FrameLayout {

    public interface TouchObserver {
        void observedTouchEvent(@Nullable MotionEvent event);
    }

    /**
     * Null until setObserver is called; setting it to null stops the reports.
     */
    private TouchObserver observer;

    public TouchableFrameLayout(Context context) {
        super(context);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setObserver(TouchObserver observer) {
        this.observer = observer;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (observer != null) {
            // Runs before super.dispatchTouchEvent, so the observer sees every event even when a
            // child consumes it. The return value is left entirely to normal dispatch.
            observer.observedTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
