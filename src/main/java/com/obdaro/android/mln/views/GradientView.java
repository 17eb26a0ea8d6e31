/*
 * Shows a two-color GradientDrawable as the view background, set up from styled attributes read by
 * position. It also measures itself as a fraction of the space offered, capped by optional maximum
 * dimensions. Both constructors read the attributes, build the drawable once through init, and
 * recycle the TypedArray.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obdaro.android.mln.R;

/**
 * A {@link android.view.View} that displays a linear gradient between custom colors.
 */
public class GradientView extends View {

    private GradientDrawable mGradient;
    private float mGradientHeightRatio;
    private float mGradientWidthRatio;
    private int[] mGradientColors;
    private int mGradientOrientation;
    private int mGradientType;
    private int mMaxHeight;
    private int mMaxWidth;
    public static final int DEFAULT_TYPE = 0x00;
    public static final int DEFAULT_ORIENTATION = 0x00;
    public static final int DEFAULT_COLOR = 0x00000000;
    /**
     * The orientation attribute indexes this array, and each name must match a
     * GradientDrawable.Orientation constant for valueOf. A value outside 0 to 7 throws.
     */
    private static final String[] ORIENTATION_NAMES = new String[]{"BL_TR", "BOTTOM_TOP", "BR_TL", "LEFT_RIGHT", "RIGHT_LEFT", "TL_BR", "TOP_BOTTOM", "TR_BL"};
    /**
     * Holds only one entry, so the type attribute must be 0, which maps to
     * GradientDrawable.LINEAR_GRADIENT.
     */
    private static final int[] GRADIENT_TYPES = new int[]{DEFAULT_TYPE};


    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientView);
        init(a);
        a.recycle();
    }

    public GradientView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientView, defStyle, 0);
        init(a);
        a.recycle();
    }

    private void init(TypedArray style) {
        // The indices are positions in the GradientView styleable: 0 height ratio, 1 width ratio,
        // 2 type, 3 orientation, 4 and 5 colors, 6 max height, 7 max width.
        mGradientOrientation = style.getInt(3, DEFAULT_ORIENTATION);
        mGradientType = style.getInt(2, DEFAULT_TYPE);

        int color1 = style.getColor(4, DEFAULT_COLOR);
        int color2 = style.getColor(5, DEFAULT_COLOR);
        mGradientColors = new int[]{color1, color2};

        mGradientHeightRatio = style.getFloat(0, 1.0f);
        mGradientWidthRatio = style.getFloat(1, 1.0f);

        // Dimensions are truncated to whole pixels, and 0 means no cap.
        mMaxWidth = (int) style.getDimension(7, 0);
        mMaxHeight = (int) style.getDimension(6, 0);

        buildGradient();
    }

    /**
     * Create the gradient and set it as the view background
     */
    private void buildGradient() {
        // Select orientation
        final String ol = ORIENTATION_NAMES[mGradientOrientation];
        final GradientDrawable.Orientation o = GradientDrawable.Orientation.valueOf(ol);

        final int gradientType = GRADIENT_TYPES[mGradientType];
        mGradient = new GradientDrawable(o, mGradientColors);
        mGradient.setGradientType(gradientType);

        // setBackground needs API 16, so older platforms use the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            setBackground(mGradient);
        } else {
            setBackgroundDrawable(mGradient);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The spec mode is ignored and only its size is scaled. For example, an offered width of
        // 400 with ratio 0.5 gives 200, a max width of 150 lowers it to 150, and the final min
        // keeps it within 400.
        final int width = (int) (maxWidth * mGradientWidthRatio);
        final int height = (int) (maxHeight * mGradientHeightRatio);
        int newWidth = width;
        int newHeight = height;

        if (mMaxWidth > 0) {
            newWidth = Math.min(newWidth, mMaxWidth);
        }
        if (mMaxHeight > 0) {
            newHeight = Math.min(newHeight, mMaxHeight);
        }

        setMeasuredDimension(Math.min(newWidth, maxWidth), Math.min(newHeight, maxHeight));
    }
}
