/*
 * Applies a fixed set of system font families to text views, creating each Typeface once per
 * constant and then reusing it.
 */
package com.obdaro.android.tools.data;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies the app's built-in fonts to text views.
 */
public enum FontUtils {
	;

	public enum InternalFont {
		ROBOTO_MEDIUM("sans-serif-medium", Typeface.NORMAL);

		private final String family;
		private final int style;
		private Typeface typeface;

		InternalFont(String family, int style) {
			this.family = family;
			this.style = style;
		}

		/**
		 * Synchronized so that callers on different threads create and share a single Typeface.
		 */
		synchronized Typeface getTypeface() {
			if (typeface == null) {
				typeface = Typeface.create(family, style);
			}
			return typeface;
		}
	}

	public static void setTypeface(TextView view, InternalFont font) {
		if (view != null) {
			view.setTypeface(font.getTypeface());
		}
	}
}
