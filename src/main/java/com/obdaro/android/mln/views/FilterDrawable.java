/*
 * Draws a source drawable through a color filter by rendering it into an offscreen bitmap the size
 * of the bounds, then painting that bitmap with a filtered Paint. The sourceInvalid flag records
 * when the bitmap is stale. A new source, a bounds change or an invalidation from the source sets
 * it, and draw re-renders only then. The instance registers itself as the source's callback and
 * passes scheduling calls on to its own callback. A bitmap exists only while a source is set and
 * the bounds are non-empty.
 */
package com.obdaro.android.mln.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class FilterDrawable extends Drawable implements Drawable.Callback {

    @Nullable
    private Bitmap bitmap;
    private boolean sourceInvalid = true;
    @NonNull
    private final Paint paint;
    @NonNull
    private final Canvas canvas;
    @Nullable
    private Drawable source;

    public FilterDrawable(@NonNull ColorFilter filter) {
        paint = new Paint();
        paint.setColorFilter(filter);
        canvas = new Canvas();
    }

    /**
     * Set the drawable source. Note: This src should not be used elsewhere
     *
     * @param src the drawable to render through the filter, or null
     */
    public void setSourceDrawable(Drawable src) {
        // A drawable that is its own source would be its own callback and would draw itself
        // recursively.
        Preconditions.checkArgument(!equals(src), "Unable to set FilterDrawable source to itself");

        if (source != null) {
            // The old source is detached so that its invalidations no longer mark this bitmap
            // stale.
            source.setCallback(null);
        }

        if (src != null) {
            src.setBounds(getBounds());
            src.setCallback(this);
        }

        source = src;
        sourceInvalid = true;
        // An existing bitmap already matches the current bounds because resetBitmap runs on every
        // bounds change, so it is only created here when missing.
        if (bitmap == null) {
            resetBitmap();
        }
        invalidateSelf();
    }

    public @Nullable
    Drawable getSourceDrawable() {
        return source;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (source != null) {
            source.setBounds(bounds);
        }
        sourceInvalid = true;
        resetBitmap();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null || source == null) {
            return;
        }

        if (sourceInvalid) {
            sourceInvalid = false;
            // The bitmap is cleared to fully transparent first so pixels from the previous frame
            // do not show through translucent parts of the source.
            bitmap.eraseColor(0x000000);
            source.draw(this.canvas);
        }

        // The cached bitmap is drawn at the canvas origin, not at the bounds' left and top, and
        // the paint applies the filter and alpha.
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return paint.getAlpha();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Objects.equal also matches when both are null, and any other drawable only triggers a
        // redraw without marking the cache stale.
        if (Objects.equal(who, source)) {
            sourceInvalid = true;
        }
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(who, what);
        }
    }

    /**
     * The old bitmap is detached from the canvas before it is recycled. For bounds of 100x40 a new
     * 100x40 ARGB_4444 bitmap follows, while zero-size bounds or no source leave it null, so draw
     * does nothing.
     */
    private void resetBitmap() {
        sourceInvalid = true;
        if (bitmap != null) {
            canvas.setBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }

        final Rect bounds = getBounds();
        if (source != null && bounds.width() > 0 && bounds.height() > 0) {
            bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444);
            canvas.setBitmap(bitmap);
        }
    }
}
