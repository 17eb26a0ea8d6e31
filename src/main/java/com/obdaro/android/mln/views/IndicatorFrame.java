/*
 * Frame layout that slides its first child to the right by a fraction of maxDistance and draws an
 * indicator drawable in the strip that this uncovers. The indicator grows vertically, centered, as
 * the child's offset goes past indicatorSpace. Attributes give the drawable, the distance, the
 * starting fraction and an extra gap.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;

public class IndicatorFrame extends FrameLayout {

    private final Drawable indicator;
    private final float maxDistance;
    private final float indicatorSpace;
    private float percentIndicated;

    public IndicatorFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IndicatorFrame);
        indicator = array.getDrawable(0);
        // When the distance attribute is absent it becomes -1, and dispatchDraw then never draws
        // the indicator.
        maxDistance = array.getDimension(1, -1);
        percentIndicated = array.getFloat(2, 0.0F);
        final float extra = array.getDimension(3, 0.0F);
        array.recycle();

        if (indicator != null) {
            // The reserved space is the indicator's intrinsic width plus the extra gap, and growth
            // counts only the offset beyond it.
            indicatorSpace = indicator.getIntrinsicWidth() + extra;
        } else {
            indicatorSpace = 0;
        }

        // initialize the indicator
        setIndicated(percentIndicated);
    }

    public IndicatorFrame(Context context) {
        super(context);
        indicator = null;
        maxDistance = -1;
        indicatorSpace = 0;
    }

    public IndicatorFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setIndicated(float percent) {
        // The fraction is clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
        percentIndicated = Math.min(1f, Math.max(0f, percent));

        if (getChildCount() > 0) {
            getChildAt(0).setTranslationX(maxDistance * percentIndicated);
        }

        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (indicator != null && maxDistance > 0 && getChildCount() > 0) {
            final int maxWidth = indicator.getIntrinsicWidth();
            final int maxHeight = getMeasuredHeight();
            final int fullSize = maxHeight - getPaddingTop() - getPaddingBottom();
            // For example, with maxDistance 100, indicatorSpace 20 and an offset of 60, growth is
            // (60-20)/80 = 0.5. A full size of 80 then gives 40, and with a height of 100 the top
            // is 30, so the indicator spans 30 to 70.
            final float growth = (getChildAt(0).getTranslationX() - indicatorSpace) / (maxDistance - indicatorSpace);
            final int size = (int) (fullSize * growth);
            final int top = (maxHeight - size) / 2;
            indicator.setBounds( getPaddingLeft(),
                                 top,
                                 maxWidth,
                                 maxHeight - top);
            indicator.draw(canvas);
        }
    }
}
