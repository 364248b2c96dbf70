/*
 * Turns pinch gestures on a DrawingView into one of two edits, chosen by the view's touch mode. It
 * either resizes the corner square or zooms the canvas about the pinch focus, writing the result
 * into the view's document and redrawing.
 */
package app.ui;

import android.view.ScaleGestureDetector;

import app.util.CommonUtils;

import checks.Checks;

public final class CanvasScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final DrawingView canvas;

    public CanvasScaleListener(DrawingView canvas) {
        this.canvas = canvas;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        DrawingView view = canvas;
        // During a corner or resize gesture the pinch resizes the corner instead of zooming the canvas.
        if (Checks.equal(view.touchMode, "corner") || Checks.equal(view.touchMode, "resize")) {
            // The side is scaled by the gesture factor and clamped to 1..600; for example, 100
            // with factor 1.5 becomes 150.
            view.getDocument().cornerSide = CommonUtils.coerceFloatInRange((view.getDocument().cornerSide * detector.getScaleFactor()), 1.0F, 600.0F);
            view.invalidate();
        } else {
            float oldScale = view.getDocument().zoom;
            float nextScale = CommonUtils.coerceFloatInRange((oldScale * detector.getScaleFactor()), 1.0F, 6.0F);
            // Uses the clamped ratio rather than the raw factor. At zoom 6, a further factor of
            // 1.2 gives a ratio of 1, so the pan does not drift at the limit.
            float factor = nextScale / oldScale;
            // Keeps the point under the focus fixed. With focus 200, offset 0 and ratio 2, the
            // offset becomes -200, and canvas x 200 still lands at screen 200.
            view.getDocument().offsetX = detector.getFocusX() - ((detector.getFocusX() - view.getDocument().offsetX) * factor);
            view.getDocument().offsetY = detector.getFocusY() - ((detector.getFocusY() - view.getDocument().offsetY) * factor);
            view.getDocument().zoom = nextScale;
            view.invalidate();
        }
        return true;
    }
}
