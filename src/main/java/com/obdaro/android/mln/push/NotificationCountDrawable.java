/*
 * Draws a notification icon with an optional red rounded badge holding a short text, such as an
 * unread count, over its upper-right quarter. The constructor sets up the shared text paint and
 * the density-scaled sizes first, then loads the icon and measures the text. setText stores the
 * trimmed text and computes the badge's width and height once. draw then paints the icon and
 * anchors the badge at the centre of the canvas clip. One Paint object is recoloured in turn for
 * the outline box, the fill box and the text, so the order of the draw calls decides the colours.
 */
package com.obdaro.android.mln.push;

import static android.graphics.Color.argb;
import static android.graphics.Color.rgb;
import static android.util.TypedValue.COMPLEX_UNIT_DIP;
import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.obdaro.android.tools.data.AppColorUtils;
import com.google.common.base.Optional;

public class NotificationCountDrawable extends Drawable {

    private static final int UNREAD_BOX_OUTLINE_COLOR = rgb(233, 233, 233);
    private static final int UNREAD_BOX_COLOR = rgb(219, 0, 0);
    private static final int UNREAD_TEXT_COLOR = 0xFFFFFFFF;
    private static final int UNREAD_TEXT_SHADOW_COLOR = argb(64, 0, 0, 0);
    /**
     * Raw pixel counts that are not scaled by display density, unlike paddingX and paddingY;
     * setText adds both to the measured text height.
     */
    private static final int paddingTop = 6;
    private static final int paddingBottom = 6;
    private int paddingX = 0;
    private int paddingY = 0;
    private float radius = 0;
    private Drawable notificationIcon;
    /**
     * Holds a value only when the trimmed input was non-empty, so draw can use isPresent alone to
     * decide whether a badge is shown.
     */
    private Optional<String> text;
    /**
     * width and height are set only when setText receives non-empty text; an empty or absent text
     * leaves the last values in place.
     */
    private int width = 0;
    private int minWidth = 0;
    private int height = 0;
    private Rect textRect = new Rect();
    private Paint textPaint = new Paint();

    private float density;
    private int actionBarHeight;

    public NotificationCountDrawable(
            Context context,
            Optional<String> text,
            @DrawableRes int icon,
            boolean alertEnabled) {
        textPaint.setColor(UNREAD_TEXT_COLOR);

        // The text size must be set before setText runs, because getTextBounds measures with the
        // paint's current size.
        int textSize = (int) TypedValue.applyDimension(COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The int casts truncate: at density 1.5, 1dip gives paddingX = 1 and minWidth = 16dip
        // gives 24 px.
        paddingX = (int) TypedValue.applyDimension(COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        paddingY = (int) TypedValue.applyDimension(COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
        radius = TypedValue.applyDimension(COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        minWidth = (int) TypedValue.applyDimension(COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());

        density = context.getResources().getDisplayMetrics().density;

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    context.getResources().getDisplayMetrics());
        }

        // This must follow the paint and padding setup: setText reads textPaint, paddingX and
        // minWidth to size the badge.
        setIcon(context, icon);
        setText(text);
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports the larger of the icon and the badge in each direction, so a wide badge can
        // widen the drawable beyond its icon.
        return Math.max(notificationIcon.getIntrinsicWidth(), width);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.max(notificationIcon.getIntrinsicHeight(), height);
    }

    @Override
    public void draw(Canvas canvas) {
        // The icon is stretched to the drawable's current bounds on every draw, so a later setIcon
        // takes effect with no further sizing call.
        notificationIcon.setBounds(getBounds());
        notificationIcon.draw(canvas);

        if (text.isPresent()) {
            String textToDraw = text.get();
            // The badge's bottom-left corner sits at the centre of the clip. For a 48x48 clip at
            // the origin with width 32 and height 21, the bounds become left 24, right 56, top 3,
            // bottom 24.
            Rect canvasBounds = canvas.getClipBounds();
            int midX = canvasBounds.left + (canvasBounds.width() / 2);
            int midY = canvasBounds.top + (canvasBounds.height() / 2);

            Rect bounds = new Rect();
            bounds.top = midY - height;
            bounds.bottom = midY;
            bounds.left = midX;
            bounds.right = width + midX;
            drawTextWithinBounds(canvas, bounds, textToDraw);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter apply to the shared text paint only, which paints the badge
        // boxes as well as the text, but not the icon.
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Draws the light outline box first and the red box second, so the red box covers all of the
     * outline except the rim left above and to its left.
     */
    public void drawTextWithinBounds(Canvas canvas, Rect bounds, String text) {
        if (text.length() != 0) {
            textPaint.setColor(UNREAD_BOX_OUTLINE_COLOR);
            // The outline box reaches 2 * paddingY above the badge bounds. The fill box below
            // starts only paddingY above them, leaving a paddingY rim at the top.
            RectF bgBox = new RectF(
                    (float) bounds.left,
                    (float) bounds.top - (paddingY * 2),
                    (float) bounds.right,
                    (float) bounds.bottom);
            canvas.drawRoundRect(bgBox, radius, radius, textPaint);

            textPaint.setColor(UNREAD_BOX_COLOR);
            RectF fgBox = new RectF(
                    (float) bounds.left + paddingX,
                    (float) bounds.top - paddingY,
                    (float) bounds.right + paddingX,
                    (float) bounds.bottom - paddingY);
            canvas.drawRoundRect(fgBox, radius, radius, textPaint);

            int x = (int) fgBox.centerX();
            // drawText takes a baseline, not a centre, so half the measured text height is added
            // to the box centre to roughly centre the glyphs. Horizontal centring comes from the
            // CENTER text alignment set in the constructor.
            int y = (int) fgBox.centerY() + textRect.height() / 2;

            textPaint.setColor(UNREAD_TEXT_COLOR);
            canvas.drawText(text, x, y, textPaint);
        }
    }

    private void drawTriangle(Canvas canvas, int centerX, int centerY) {
        textPaint.setStyle(Paint.Style.FILL);
        Rect cb = canvas.getClipBounds();
        int newBottomClip = pctOf(cb.height(), .5f) + pctOf(actionBarHeight, .5f);
        Rect clipBoundAdjust = new Rect(cb.left, cb.top, cb.right,
                cb.top + newBottomClip);
        canvas.clipRect(clipBoundAdjust, Region.Op.UNION);
        cb = canvas.getClipBounds();
        int boundedHeight = cb.height();
        int boundedWidth = cb.width();
        // Apex at the horizontal middle, 80% down the bounds
        Point r1 = new Point(cb.left + pctOf(boundedWidth, .5f),
                cb.top + pctOf(boundedHeight, .8f));
        // Base corners on the bottom edge, at 65% and 35% of the width
        Point r2 = new Point(cb.left + pctOf(boundedWidth, .65f),
                cb.top + boundedHeight);
        Point r3 = new Point(cb.left + pctOf(boundedWidth, .35f),
                cb.top + boundedHeight);
        Path triangle = new Path();
        triangle.reset();
        triangle.moveTo(r1.x, r1.y);
        triangle.lineTo(r2.x, r2.y);
        triangle.lineTo(r3.x, r3.y);
        triangle.lineTo(r1.x, r1.y);
        canvas.drawPath(triangle, textPaint);
    }

    private int pctOf(int measure, float percent) {
        // Rounds up. For example, pctOf(45, .5f) is ceil(22.5) = 23.
        return (int) Math.ceil((float) measure * percent);
    }

    public void setIcon(Context context, @DrawableRes int iconId) {
        notificationIcon = ContextCompat.getDrawable(context, iconId);
        // The tint is reapplied on every call because each call replaces the icon with a newly
        // loaded drawable.
        notificationIcon.setColorFilter(AppColorUtils.createTintFilter());
    }

    /**
     * Whitespace-only input is treated like an absent text, so no empty badge is ever drawn.
     */
    public void setText(Optional<String> iText) {
        if (iText.isPresent()) {
            String trimmedText = iText.get().trim();
            if (trimmedText.length() > 0) {
                text = of(trimmedText);

                textPaint.getTextBounds(trimmedText, 0, trimmedText.length(), textRect);

                // Example: text bounds 10x9 px with paddingX 2 gives width max(14, minWidth) and
                // height 9 + 6 + 6 = 21. The minimum keeps one-digit badges from being narrower
                // than minWidth.
                width = Math.max(textRect.width() + paddingX + paddingX, minWidth);
                height = textRect.height() + paddingTop + paddingBottom;
            } else {
                text = absent();
            }
        } else {
            text = absent();
        }
    }
}
