/*
 * Static helpers for custom view measurement: reading a view's margins without casting its layout
 * params, and fitting a desired size to a parent's measure spec.
 */
package com.obdaro.android.tools.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * An enum with no constants cannot be instantiated, so this serves only as a holder for static
 * methods.
 */
public enum MeasureUtils {
	;

	/**
	 * Each margin getter returns 0 when the view has no layout params or its params carry no
	 * margins.
	 */
	public static int getMarginWidth(@NonNull View view) {
		ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
		return params != null ? params.leftMargin + params.rightMargin : 0;
	}

	public static int getMarginHeight(@NonNull View view) {
		ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
		return params != null ? params.topMargin + params.bottomMargin : 0;
	}

	public static int getMarginLeft(@NonNull View view) {
		ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
		return params != null ? params.leftMargin : 0;
	}

	public static int getMarginTop(@NonNull View view) {
		ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
		return params != null ? params.topMargin : 0;
	}

	public static int getMarginRight(@NonNull View view) {
		ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
		return params != null ? params.rightMargin : 0;
	}

	public static int getMarginBottom(@NonNull View view) {
		ViewGroup.MarginLayoutParams params = getMarginLayoutParams(view);
		return params != null ? params.bottomMargin : 0;
	}

	@Nullable
	public static ViewGroup.MarginLayoutParams getMarginLayoutParams(@NonNull View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		ViewGroup.MarginLayoutParams margins;
		if (params != null
				&& params instanceof ViewGroup.MarginLayoutParams) {
			margins = ((ViewGroup.MarginLayoutParams) params);
		} else {
			margins = null;
		}
		return margins;
	}

	/**
	 * Simple helper method to clamp the given value to the constraints set by the measureSpec
	 */
	public static int clampToSpec(int value, int measureSpec) {
		// For example, with value 300 and a size of 200, AT_MOST gives 200, EXACTLY gives 200 even
		// for a value of 50, and UNSPECIFIED gives 300.
		int mode = View.MeasureSpec.getMode(measureSpec);
		int specMeasure = View.MeasureSpec.getSize(measureSpec);
		int clampedValue;
		switch (mode) {
			case View.MeasureSpec.AT_MOST:
				clampedValue = Math.min(value, specMeasure);
				break;
			case View.MeasureSpec.EXACTLY:
				clampedValue = specMeasure;
				break;
			// Any mode other than AT_MOST and EXACTLY also leaves the value unchanged.
			case View.MeasureSpec.UNSPECIFIED: // fall through
			default:
				clampedValue = value;
		}
		return clampedValue;
	}
}
