/*
 * Draws ink strokes and fitted bitmaps onto an Android Canvas. drawStroke chooses the paint from
 * the stroke's brush name. "clear" wipes the canvas, "eraser" clears pixels along the path, and
 * "pen" draws the flat color. Any other brush gets a 64x64 noise texture in the stroke color,
 * cached in shaderCache under a color-and-brush key. A single point becomes a dot and longer point
 * lists become a smoothed path, while drawFitBitmap scales a bitmap to sit centered inside a
 * rectangle.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.LruCache;

import checks.Checks;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

public final class BrushRenderer {
    /**
     * Holds the generated brush shaders, keyed by "color|brush", and is shared by every drawStroke
     * call; the static block caps it at 12 entries.
     */
    public static final LruCache shaderCache;

    public static final void drawStroke(Canvas canvas, InkStroke inkStroke) {
        // getClass on each argument throws NullPointerException early when the canvas or stroke is
        // null.
        canvas.getClass();
        inkStroke.getClass();

        float strokeWidth = inkStroke.width;
        int strokeColor = inkStroke.color;
        List points = inkStroke.points;
        String brush = inkStroke.brush;
        // "clear" is checked before the empty-points test, so it wipes the whole canvas to
        // transparent even when the stroke has no points.
        if (Checks.equal(brush, "clear")) {
            canvas.drawColor(0, Mode.CLEAR);
            return;
        }

        if (points.isEmpty()) {
            return;
        }
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; round caps and joins give each stroke soft ends and
        // corners.
        Paint paint = new Paint(1);
        ((Paint) paint).setColor(strokeColor);
        ((Paint) paint).setStyle(Style.STROKE);
        ((Paint) paint).setStrokeCap(Cap.ROUND);
        ((Paint) paint).setStrokeJoin(Join.ROUND);
        ((Paint) paint).setStrokeWidth(strokeWidth);
        // The eraser keeps the solid paint but uses CLEAR, so its path turns pixels transparent;
        // "pen" skips the texture and draws a flat color.
        if (Checks.equal(brush, "eraser")) {
            ((Paint) paint).setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        } else if (!Checks.equal(brush, "pen")) {
            StringBuilder sb = new StringBuilder();
            sb.append(strokeColor);
            sb.append("|");
            sb.append(brush);
            // The color is appended as its signed int, so the same brush in two colors gets two
            // cache entries.
            String cacheKey = sb.toString();

            LruCache lruCache = shaderCache;
            Shader shader = (BitmapShader) lruCache.get(cacheKey);
            if (shader == null) {
                // Fixed seed keeps the brush texture identical for each color
                Random random = new Random(17062L);
                // 0x1000 is 4096, one int per pixel of the 64x64 tile, stored row by row at
                // i*64+j.
                int[] pixels = new int[0x1000];

                for (int i = 0; i < 64; ++i) {
                    for (int j = 0; j < 64; ++j) {
                        float rand = random.nextFloat();
                        int alphaValue;

                        if (Checks.equal(brush, "pencil")) {
                            // Pencil makes pixels with rand below 0.16 transparent; the rest get
                            // rand*150+50, an alpha from 74 to 199.
                            alphaValue = (rand < 0.16) ? 0 : (int)(rand * 0x96 + 50);
                        } else if (Checks.equal(brush, "watercolor")) {
                            // Watercolor has no transparent pixels: rand*38+28 gives a faint alpha
                            // from 28 to 65.
                            alphaValue = (int)(rand * 0x26 + 28);
                        } else {
                            // Every other brush, such as the default crayon, makes pixels with
                            // rand below 0.18 transparent; the rest get rand*155+100, an alpha
                            // from 127 to 254.
                            alphaValue = (rand < 0.18) ? 0 : (int)(rand * 0x9B + 0x64);
                        }

                        // Only the red, green and blue of the stroke color are kept; the alpha the
                        // stroke color carries is replaced by the noise value.
                        pixels[i * 64 + j] = Color.argb(alphaValue, Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor));
                    }
                }

                Bitmap bitmap = Bitmap.createBitmap(pixels, 64, 64, Config.ARGB_8888);
                bitmap.getClass();
                // REPEAT in both directions tiles the 64-pixel texture across the whole stroke.
                TileMode tileMode = TileMode.REPEAT;
                shader = new BitmapShader(bitmap, tileMode, tileMode);
                lruCache.put(cacheKey, shader);
            }

            ((Paint) paint).setShader((Shader) shader);
        }

        // One point is drawn as a filled circle whose radius is half the stroke width, so a tap
        // still leaves a mark of the brush's size.
        if (points.size() == 1) {
            InkPoint point = (InkPoint)points.get(0);
            ((Paint) paint).setStyle(Style.FILL);
            canvas.drawCircle(point.x, point.y, strokeWidth * 0.5f, (Paint) paint);
            return;
        }

        Path path = new Path();
        // Each earlier point is used as a control point, and each segment ends at the midpoint to
        // the next point; (0,0),(10,0),(20,10) gives quadTo((0,0),(5,0)) then
        // quadTo((10,0),(15,5)).
        path.moveTo(((InkPoint) points.get(0)).x, ((InkPoint) points.get(0)).y);

        for (int i = 1; i < points.size(); ++i) {
            InkPoint currentPoint = (InkPoint) points.get(i);
            InkPoint prevPoint = (InkPoint) points.get(i - 1);
            path.quadTo(prevPoint.x, prevPoint.y, (currentPoint.x + prevPoint.x) / 2.0f, (currentPoint.y + prevPoint.y) / 2.0f);
        }

        if (points.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }

        InkPoint lastPoint = (InkPoint) points.get(points.size() - 1);
        // The quad segments stop at midpoints, so this straight segment carries the path to the
        // exact last point.
        path.lineTo(lastPoint.x, lastPoint.y);
        canvas.drawPath(path, (Paint) paint);
    }

    public static final void drawFitBitmap(Bitmap bitmap, Canvas canvas, RectF rectF, int v) {
        bitmap.getClass();
        // Using the smaller ratio keeps the aspect ratio; a 200x100 bitmap in a 400x400 rect gets
        // scale min(2,4)=2, becomes 400x200 and is centered with 100 units above and below.
        float scale = Math.min(rectF.width() / (float) bitmap.getWidth(), rectF.height() / (float) bitmap.getHeight());
        float width = (float) bitmap.getWidth() * scale;
        float height = (float) bitmap.getHeight() * scale;
        float halfWidth = width / 2.0f;
        float halfHeight = height / 2.0f;
        RectF bounds = new RectF(
                rectF.centerX() - halfWidth,
                rectF.centerY() - halfHeight,
                rectF.centerX() + halfWidth,
                rectF.centerY() + halfHeight
        );
        // Flags 3 combine anti-aliasing and bitmap filtering; v is the paint alpha, 0 to 255.
        Paint p = new Paint(3);
        p.setAlpha(v);
        // A null source rectangle draws the whole bitmap into the computed bounds.
        canvas.drawBitmap(bitmap, null, bounds, p);
    }

    static {
        int kMaxEntries = 12;
        // With LruCache's default size of one per entry, the 13th distinct color-and-brush key
        // evicts the least recently used shader.
        LruCache lruCache = new LruCache(kMaxEntries);
        shaderCache = lruCache;
    }
}
