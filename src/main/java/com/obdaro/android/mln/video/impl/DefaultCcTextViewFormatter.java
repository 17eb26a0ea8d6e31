/*
 * Leaves the caption TextView unchanged; getFormatter returns it below KitKat.
 */
package com.obdaro.android.mln.video.impl;

import android.widget.TextView;

public class DefaultCcTextViewFormatter extends CcTextViewFormatter {

	@Override
	public void formatTextView(TextView textView) {
	}

}
