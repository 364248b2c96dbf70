/*
 * Draws a hue and saturation wheel with a ring marker, and turns touches into a colour. Hue runs
 * around the circle and saturation from the centre to the rim, while the third hsv slot
 * (brightness) is never written here, so whoever shares the array can set it. Each accepted touch
 * writes hue and saturation into the shared array, reports the resulting colour through the picked
 * callback, and invalidates the view so onDraw moves the marker. Drawing and touch use the same
 * radius formula, so the marker stays under the finger.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

import app.util.CommonUtils;

import callbacks.BitmapCallback;

import collections.CollectionUtils;

public final class ColorWheelView extends View {
    public final BrushColorCallback picked;
    public final Paint paint;
    /**
     * Holds hue in degrees at [0], saturation from 0 to 1 at [1] and brightness at [2]. The array
     * is kept by reference, so writes here are seen by every holder of the same array.
     */
    public float[] hsv;

    public final float[] getHsv() {
        return this.hsv;
    }

    public final BitmapCallback getPicked() {
        return this.picked;
    }

    public ColorWheelView(Context context, float[] hsv, BrushColorCallback picked) {
        super(context);
        this.hsv = hsv;
        this.picked = picked;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        float halfSize = Math.min(getWidth(), getHeight()) / 2.0f;
        Context context = getContext();
        // The 10dp inset leaves room for the 10dp marker ring at full saturation. For example, a
        // 600x520px view at 3x density gives halfSize 260 and radius 260 - 30 = 230.
        float radius = halfSize - CommonUtils.dpToPx(context, 10);
        // Hue around the circle, fading to white toward the center for saturation.
        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED}, null);
        Paint paint = this.paint;
        paint.setShader(sweepGradient);
        canvas.drawCircle(centerX, centerY, radius, this.paint);
        // Opaque white at the center to transparent at the rim.
        this.paint.setShader(new RadialGradient(centerX, centerY, radius, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, radius, this.paint);
        this.paint.setShader(null);
        // Screen y grows downward, so the hue is negated. Hue 90 gives cos 0 and sin -1, which
        // puts the marker straight above the centre and matches the clockwise sweep of red,
        // magenta, blue and so on.
        double angle = (-this.hsv[0]) * Math.PI;
        double halfTurn = 180;
        float markerX = (((float) Math.cos(angle / halfTurn)) * this.hsv[1] * radius) + centerX;
        float markerY = centerY + (((float) Math.sin(angle / halfTurn)) * this.hsv[1] * radius);
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(CommonUtils.dpToPx(getContext(), 2));
        canvas.drawCircle(markerX, markerY, CommonUtils.dpToPx(getContext(), 10), this.paint);
        this.paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down, move and up update the color. Other actions are ignored, but the event is still
        // consumed.
        if (CollectionUtils.listOf(new Integer[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}).contains(event.getActionMasked())) {
            float x = event.getX() - (getWidth() / 2.0f);
            float y = event.getY() - (getHeight() / 2.0f);
            float halfSize = Math.min(getWidth(), getHeight()) / 2.0f;
            Context context = getContext();
            float radius = halfSize - CommonUtils.dpToPx(context, 10);
            // This is the inverse of the marker math. A touch straight above the centre gives
            // atan2 = -90°, which is negated to 90. Adding 360 before % 360 keeps every result in
            // [0, 360).
            this.hsv[0] = ((float) ((((float) (((-((float) Math.atan2(y, x))) * 180) / Math.PI)) + 360) % 360));
            // The distance from the centre is divided by the radius and clamped, so touches
            // outside the wheel give full saturation rather than more than 1.
            this.hsv[1] = CommonUtils.coerceFloatInRange((float) Math.hypot(x, y) / radius, 0.0f, 1.0f);
            this.picked.onBitmapLoaded(Color.HSVToColor(this.hsv));
            invalidate();
            // The whole gesture is reported as one click on release, for accessibility services.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    public final void setHsv(float[] hsv) {
        this.hsv = hsv;
    }
}
