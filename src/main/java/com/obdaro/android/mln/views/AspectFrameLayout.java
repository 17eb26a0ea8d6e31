package com.obdaro.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AspectFrameLayout extends FrameLayout {

    private Spec spec = new Spec();

    public AspectFrameLayout(Context context) {
        this(context, null);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout);
        ratio = array.getFloat(0, 1.0f);
        final int refDimen = array.getInt(1, CONSTRAIN_WIDTH);
        fillSpace = array.getBoolean(3, false);
        fitSpace = array.getBoolean(4, false);
        enableRatio = array.getBoolean(2, true);
        array.recycle();

        if (refDimen == 0) {
            constraint = CONSTRAIN_WIDTH;
        } else if (refDimen ==1 ) {
            constraint = CONSTRAIN_HEIGHT;
        } else {
            throw new IllegalArgumentException("Reference dimension must be width or height");
        }
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    @ConstrainedDimension
    public int getConstraint() {
        return constraint;
    }

    public void setConstraint(@ConstrainedDimension int constraint) {
        this.constraint = constraint;
        requestLayout();
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Change the ratio of the constrained dimension to the reference dimension.
     * 
     * @param ratio the constrained:reference dimension ratio
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int outWidth = MeasureSpec.getSize(widthMeasureSpec);
        int inWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int outHeight = MeasureSpec.getSize(heightMeasureSpec);
        int inHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (fillSpace) {
            inWidthMode = MeasureSpec.EXACTLY;
            inHeightMode = MeasureSpec.EXACTLY;
        }

        // Get the constrained size
        if (enableRatio) {
            switch (constraint) {
            case CONSTRAIN_WIDTH:
                if (constrain(outHeight, outWidth, spec)) {
                    outHeight = spec.reference;
                }

                outWidth = spec.constraint;
                inWidthMode = inHeightMode;
                break;
            case CONSTRAIN_HEIGHT:
                if (constrain(outWidth, outHeight, spec)) {
                    outWidth = spec.reference;
                }

                outHeight = spec.constraint;
                inHeightMode = inWidthMode;
                break;
            }
        }

        // Rebuild MeasureSpecs with new width/height. Set constraint mode to
        // match inbound mode for the opposite dimension
        final int aspectWidthSpec = MeasureSpec.makeMeasureSpec(outWidth, inWidthMode);
        final int aspectHeightSpec = MeasureSpec.makeMeasureSpec(outHeight, inHeightMode);
        super.onMeasure(aspectWidthSpec, aspectHeightSpec);
    }

    /**
     * Calculate the constrained size for the dimension.
     * 
     * @param refSize Dimension to base the constraint on
     * @param origSize Original dimension to compare constrained size to when {@link #fitSpace} is enabled
     * @param spec A holder for the return values (avoids allocating another object each time)
     * @return True if the reference was reduced so the constrained size fits origSize, False otherwise
     */
    private boolean constrain(int refSize, int origSize, Spec spec) {
        boolean invert = false;
        spec.reference = refSize;
        spec.constraint = (int) (refSize * ratio);

        if (fitSpace && spec.constraint > origSize) {
            invert = true;
            spec.reference = (int) (origSize / ratio);
            spec.constraint = (int) (spec.reference * ratio);
        }

        return invert;
    }

    private static final int CONSTRAIN_WIDTH = 0;
    private static final int CONSTRAIN_HEIGHT = 1;
    private float ratio;
    @ConstrainedDimension
    private int constraint;
    private boolean fitSpace;
    private boolean fillSpace;
    private boolean enableRatio;

    private static class Spec {
        int reference;
        int constraint;
    }

    /**
     * Define which dimension to use to constrain the other.
     */
    @IntDef({ CONSTRAIN_HEIGHT, CONSTRAIN_WIDTH })
    @Retention(RetentionPolicy.SOURCE)
    public static @interface ConstrainedDimension { }

}
