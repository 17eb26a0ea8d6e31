/*
 * Picasso transformation that redraws a bitmap into a new ARGB_8888 bitmap at a fixed alpha, and
 * recycles the input.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class AlphaTransform implements Transformation {
    private int mAlpha;


    public AlphaTransform(int alpha) {
        // Clamps to 0..255, so 300 becomes 255 and -5 becomes 0.
        this.mAlpha = Math.max(0, Math.min(255, alpha));
    }

    public AlphaTransform(float percent) {
        // Clamps to 0..1 before scaling; 0.6f gives 153 after truncation.
        this.mAlpha = (int)(Math.max(0, Math.min(1, percent)) * 255f);
    }

    @Override
    public Bitmap transform(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAlpha(mAlpha);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The input bitmap is recycled here, so callers must use only the returned one.
        bitmap.recycle();
        return result;
    }

    @Override public String key() {
        // The alpha is part of the cache key, so Picasso keeps images at different alpha values
        // apart.
        return "alpha:"+mAlpha;
    }
}
