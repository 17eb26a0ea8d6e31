/*
 * Applies the user's system caption settings from CaptioningManager to a caption TextView: the
 * scaled text size, the caption locale if one is set, the colours, the typeface and an edge effect
 * drawn as a text shadow. The CaptioningManager calls exist from API 19 on, so this formatter must
 * only run on KitKat or later.
 */
package com.obdaro.android.mln.video.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.accessibility.CaptioningManager;
import android.view.accessibility.CaptioningManager.CaptionStyle;
import android.widget.TextView;

import com.obdaro.android.mln.R;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class KitKatCcTextViewFormatter extends CcTextViewFormatter {
    @Override
    public void formatTextView(TextView ccTextView) {
        Context context = ccTextView.getContext();
        CaptioningManager ccMgr = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);

        float textSizeBase = context.getResources().getDimension(R.dimen.cc_text_font_size);
        // getDimension already returns pixels, so the size is set in PX to avoid scaling it twice;
        // e.g. a 20px base with font scale 1.5 gives 30px.
        ccTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeBase * ccMgr.getFontScale());

        Locale locale = ccMgr.getLocale();
        if (null != locale) {
            ccTextView.setTextLocale(locale);
        }

        CaptionStyle style = ccMgr.getUserStyle();
        ccTextView.setBackgroundColor(style.backgroundColor);
        ccTextView.setTextColor(style.foregroundColor);
        Typeface typeface = style.getTypeface();
        if (null != typeface) {
            ccTextView.setTypeface(typeface);
        }
        // Drop shadow uses a radius-2 shadow offset (1,1); outline uses a radius-2 shadow centred
        // under the glyphs; every other edge type clears the shadow, since radius 0 removes the
        // layer.
        if (style.edgeType == CaptionStyle.EDGE_TYPE_DROP_SHADOW) {
            ccTextView.setShadowLayer(2, 1, 1, style.edgeColor);
        } else if (style.edgeType == CaptionStyle.EDGE_TYPE_OUTLINE) {
            ccTextView.setShadowLayer(2, 0, 0, style.edgeColor);
        } else {
            ccTextView.setShadowLayer(0, 0, 0, 0x0);
        }
    }
}
