/*
 * Picks a caption TextView formatter by API level: KitKat and later get KitKatCcTextViewFormatter,
 * and older versions get one that changes nothing.
 */
package com.obdaro.android.mln.video.impl;

import android.os.Build;
import android.widget.TextView;

public abstract class CcTextViewFormatter {

	public static CcTextViewFormatter getFormatter() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return new KitKatCcTextViewFormatter();
		} else {
			return new DefaultCcTextViewFormatter();
		}
	}
	public abstract void formatTextView(TextView textView);
}
