/*
 * Draws a rounded card with 22dp corners. The card is white, or sand when selected and enabled,
 * and outlined in coral when selected. With showShadow it shrinks the card and paints two offset
 * cards behind it, so it looks like a stack. A single Paint is reconfigured before each shape,
 * setting colour, alpha and style again every time.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import app.util.CommonUtils;

import com.briletra.app.MainActivity;

import collections.CollectionUtils;

public final class SelectionFrameDrawable extends Drawable {
    public final MainActivity activity;
    public final boolean selected;
    public final boolean showShadow;
    public final boolean enabled;
    public final Paint paint;
    // Set by setAlpha; every colour drawn is faded by it, since setColor resets the paint's alpha.
    public int alpha = 255;

    public SelectionFrameDrawable(MainActivity activity, boolean selected, boolean showShadow, boolean enabled) {
        this.activity = activity;
        this.selected = selected;
        this.showShadow = showShadow;
        this.enabled = enabled;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void draw(Canvas canvas) {
        // Insets the top and right by 8dp so that the farthest shadow card, shifted 8dp up and
        // right, ends exactly on the original bounds.
        float topInset = showShadow ? (float) CommonUtils.dpToPx(activity, 8) : 0.0f;
        RectF bounds = new RectF(getBounds().left, getBounds().top + topInset, getBounds().right - topInset, getBounds().bottom);
        if (showShadow) {
            // Two stacked cards drawn behind the frame, shifted up and to the right.
            for (Object offset : CollectionUtils.listOf(new Integer[]{8, 4})) {
                int roundOffset = ((Number) offset).intValue();
                RectF shadowBounds = new RectF(bounds);
                shadowBounds.offset(CommonUtils.dpToPx(activity, roundOffset), -CommonUtils.dpToPx(activity, roundOffset));
                paint.setColor(-1);
                // After setColor the paint's alpha is the colour's own, so this multiplies the
                // two. With setAlpha(128), white 255 becomes 255*128/255 = 128 and the outline's
                // 110 becomes 55 by integer division.
                paint.setAlpha(paint.getAlpha() * alpha / 255);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(shadowBounds, CommonUtils.dpToPx(activity, 22), CommonUtils.dpToPx(activity, 22), paint);
                paint.setColor(Color.argb(110, 75, 174, 155));
                paint.setAlpha(paint.getAlpha() * alpha / 255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(CommonUtils.dpToPx(activity, 2));
                canvas.drawRoundRect(shadowBounds, CommonUtils.dpToPx(activity, 22), CommonUtils.dpToPx(activity, 22), paint);
            }
        }
        // -1 is opaque white.
        paint.setColor(selected && enabled ? ColorPalette.sand : -1);
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(bounds, CommonUtils.dpToPx(activity, 22), CommonUtils.dpToPx(activity, 22), paint);
        // An unselected card without a shadow gets no outline. Otherwise it gets a coral 2dp
        // outline if selected, else a faint 1dp one.
        if (selected || showShadow) {
            paint.setColor(selected ? ColorPalette.coral : Color.argb(90, 75, 174, 155));
            paint.setAlpha(paint.getAlpha() * alpha / 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(CommonUtils.dpToPx(activity, selected ? 2 : 1));
            canvas.drawRoundRect(bounds, CommonUtils.dpToPx(activity, 22), CommonUtils.dpToPx(activity, 22), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the card has rounded corners and can be faded.
        return -3;
    }
}
