package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.util.CommonUtils;
import com.briletra.app.MainActivity;

import callbacks.Action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

// The drawing surface. It shows the reference, the strokes, and the optional
// corner trace, and it is where every touch becomes a stroke. Finished strokes
// are kept in an offscreen layer at document resolution.
public final class DrawingView extends View {

    /**
     * Finished strokes, the view's size and pan, the tool and brush, and the corner layer's
     * position all live here. doc.height is the document height in document units.
     */
    public final DrawingState doc;
    // Render of every finished stroke, drawn oldest to newest. Rebuilt by
    // rebuildStrokeLayer and appended to as strokes are added.
    public Bitmap strokeLayer;
    public Canvas strokeCanvas;
    // The reference picture, set by the hosting activity. Drawn behind the
    // ink, or in the corner.
    public Bitmap reference;
    // The stroke currently being drawn.
    public InkStroke activeStroke;
    /**
     * Document-space samples of the stroke in progress. Cleared at the start of each ink gesture
     * and whenever a gesture ends or is dropped.
     */
    public final ArrayList<InkPoint> points = new ArrayList<>();

    // What the current gesture is doing: ink, moving or resizing the corner
    // layer, or a tap on the corner's switch button.
    public String touchMode = "";
    public float lastX, lastY;
    /**
     * True once a second finger has landed. From then on, single-pointer moves are ignored until
     * the gesture ends.
     */
    public boolean dragging;
    public final ScaleGestureDetector scaleDetector;
    public Action changed;
    public Bitmap switchIcon;

    // Called whenever the document changes.
    public void setChanged(Action action) {
        changed = action;
    }
    public Action getChanged() {
        return changed;
    }

    // The icon drawn on the corner's switch button.
    public void setSwitchIcon(Bitmap icon) {
        switchIcon = icon;
    }

    public Bitmap getSwitchIcon() {
        return switchIcon;
    }

    public DrawingView(final MainActivity context, DrawingState doc) {
        super(context);
        this.doc = doc;
        scaleDetector = new ScaleGestureDetector(context, new CanvasScaleListener(this));
        setFocusable(true);
        // Software layer for the lifetime of the view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setReference(Bitmap bitmap) {
        reference = bitmap;
        invalidate();
    }

    public Bitmap getReference() {
        return reference;
    }

    public DrawingState getDocument() {
        return doc;
    }

    // Average x (or y) of all pointers currently down.
    public static float averageCoordinate(MotionEvent event, boolean horizontal) {
        double sum = 0.0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            sum += horizontal ? event.getX(i) : event.getY(i);
        }
        return (float) sum / event.getPointerCount();
    }

    // Rebuilds the stroke layer from every stroke, at full document quality.
    public void rebuildStrokeLayer() {
        // The height is still 0 before the first layout, and a bitmap cannot be created then.
        if (doc.height <= 0f) return;
        Bitmap oldStrokeLayer = strokeLayer;
        strokeLayer = Bitmap.createBitmap(
            (int) doc.width, 
            (int) doc.height, 
            Bitmap.Config.ARGB_8888
        );
        // Every finished stroke is redrawn oldest first, so the layer matches what addStroke built
        // up one stroke at a time.
        strokeCanvas = new Canvas(Objects.requireNonNull(strokeLayer));
        for (InkStroke stroke : doc.strokes) {
            BrushRenderer.drawStroke(strokeCanvas, stroke);
        }
        // The old layer is released only after the new one is ready, so strokeLayer never points
        // at a recycled bitmap.
        if (oldStrokeLayer != null) oldStrokeLayer.recycle();
        invalidate();
    }

    // Leaves the eraser, going back to the last drawing tool.
    public void refreshEraser() {
        // Calling setTool again also clamps the brush size back into the drawing tool's range.
        if ("eraser".equals(doc.brush)) setTool(doc.tool);
    }

    // Maps a screen touch point to document coordinates.
    public InkPoint toDocument(float screenX, float screenY) {
        float vx = (screenX - doc.offsetX) / doc.zoom;
        float vy = (screenY - doc.offsetY) / doc.zoom;
        
        float left = (getWidth() - doc.width * getFitScale()) / 2f;
        float top = (getHeight() - doc.height * getFitScale()) / 2f;
        return new InkPoint((vx - left) / getFitScale(), (vy - top) / getFitScale(), 1f);
    }

    // Scale that fits the document into the view.
    public float getFitScale() {
        float scaleX = getWidth() / doc.width;
        // The height is floored at 1 so that an unset height of 0 gives no infinite scale.
        float scaleY = getHeight() / Math.max(doc.height, 1f);
        return Math.min(scaleX, scaleY);
    }

    // Selects a tool and clamps the brush size to that tool's range. The
    // eraser does not replace the remembered drawing tool.
    public void setTool(String tool) {
        if ("eraser".equals(tool)) {
            doc.brush = "eraser";
        } else {
            doc.tool = tool;
            doc.brush = tool;
        }
        // The range follows the requested tool, even for the eraser. Crayon and eraser use 18 to
        // 54, watercolor uses 2 to 35, and any other tool uses 2 to 12. For example, size 40 on
        // switching to another tool becomes 12.
        doc.brushSize = CommonUtils.coerceFloatInRange(doc.brushSize,
            Arrays.asList("crayon", "eraser").contains(tool) ? 18f : 2f,
            Arrays.asList("crayon", "eraser").contains(tool) ? 54f : tool.equals("watercolor") ? 35f : 12f);
        if (changed != null) changed.perform();
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    // Rebuilds the in-progress stroke from the collected document coordinate
    // points and the current brush settings.
    public void commitStroke() {
        // This runs on every move and rebuilds the whole preview stroke. The width is brushSize ×
        // 2.4, divided by 3 for crayon. For example, size 30 with crayon gives 24. The point list
        // is copied, so clearing `points` does not empty the stroke.
        String brush = doc.brush;
        activeStroke = new InkStroke(
            brush, doc.color, doc.brushSize * 2.4f / (brush.equals("crayon") ? 3f : 1f), 
            new ArrayList<>(points)
        );
    }

    // Adds a finished stroke to the document: appends it to the history,
    // clears the undone strokes, draws it onto the stroke layer, and reports
    // the change.
    public void addStroke(InkStroke stroke) {
        doc.strokes.add(stroke);
        doc.redoStrokes.clear();
        // Only the new stroke is drawn onto the layer. If the layer does not exist yet, the next
        // rebuildStrokeLayer includes this stroke from doc.strokes.
        if (strokeCanvas != null) {
            BrushRenderer.drawStroke(strokeCanvas, stroke);
        }
        if (changed != null) changed.perform();
    }

    // Returns the corner trace layer's bounds on the screen.
    public RectF getCornerBounds() {
        // cornerX, cornerY and cornerSide are the left, top and side length in dp, so the
        // bounds are always a square.
        return new RectF(dpToPx(doc.cornerX), dpToPx(doc.cornerY), dpToPx(doc.cornerX + doc.cornerSide), dpToPx(doc.cornerY + doc.cornerSide));
    }

    public float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    // Renders the whole document to a bitmap at up to twice document
    // resolution, optionally with the reference behind the strokes.
    public Bitmap exportBitmap(boolean includeReference) {
        // The scale is at most 2 and is limited so the height stays within 4096 px. For example, a
        // height of 1000 gives 2, and a height of 3000 gives about 1.365.
        float targetRes = Math.min(2f, 4096f / Math.max(doc.height, 1f));
        int w = Math.max(1, (int) (doc.width * targetRes));
        int h = Math.max(1, (int) (doc.height * targetRes));
        
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.scale(targetRes, targetRes);
        
        if (includeReference && reference != null) {
            BrushRenderer.drawFitBitmap(
                reference, 
                canvas, 
                new RectF(0f, 0f, doc.width, doc.height), 255
            );
        }
        // The strokes go into their own bitmap, so what they do to pixels stays within the ink and
        // never reaches the white fill or the reference.
        Bitmap strokesBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas strokesCanvas = new Canvas(strokesBitmap);
        strokesCanvas.scale(targetRes, targetRes);
        for (InkStroke stroke : doc.strokes) {
            BrushRenderer.drawStroke(strokesCanvas, stroke);
        }
        
        canvas.save();
        float scaledInverse = 1f / targetRes;
        // This undoes targetRes, so strokesBitmap, already at w x h, lands pixel for pixel on the
        // result.
        canvas.scale(scaledInverse, scaledInverse);
        canvas.drawBitmap(strokesBitmap, 0f, 0f, null);
        canvas.restore();
        
        strokesBitmap.recycle();
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        canvas.save();
        canvas.translate(doc.offsetX, doc.offsetY);
        canvas.scale(doc.zoom, doc.zoom);
        
        float vx = (getWidth() - doc.width * getFitScale()) / 2f;
        float vy = (getHeight() - doc.height * getFitScale()) / 2f;
        canvas.translate(vx, vy);
        canvas.scale(getFitScale(), getFitScale());

        RectF rect = new RectF(0f, 0f, doc.width, doc.height);
        // Ink and reference outside the document are hidden.
        canvas.clipRect(rect);

        if ("background".equals(doc.layer) && reference != null) {
            BrushRenderer.drawFitBitmap(reference, canvas, rect, (int) (doc.opacity * 255));
        }
        
        boolean isErasing = activeStroke != null && "eraser".equals(activeStroke.brush);
        
        // While erasing, the finished ink and the active eraser stroke are composed in an isolated
        // layer. The eraser then acts only on the ink and not on the reference or the white
        // beneath.
        if (isErasing) {
            int layerCount = canvas.saveLayer(rect, null);
            
            if (strokeLayer != null) canvas.drawBitmap(strokeLayer, 0f, 0f, null);
            
            BrushRenderer.drawStroke(canvas, activeStroke);
            canvas.restoreToCount(layerCount);
        } else {
            if (strokeLayer != null) canvas.drawBitmap(strokeLayer, 0f, 0f, null);
            if (activeStroke != null) {
                BrushRenderer.drawStroke(canvas, activeStroke);
            }
        }
        
        // The corner layer below is drawn in plain screen pixels, unaffected by pan and zoom.
        canvas.restore();

        if ("corner".equals(doc.layer) && reference != null) {
            RectF cornerRect = getCornerBounds();
            canvas.drawRoundRect(cornerRect, dpToPx(12), dpToPx(12), new Paint() {{
                setColor(Color.WHITE);
            }});
            
            BrushRenderer.drawFitBitmap(reference, canvas, cornerRect, 255);
            
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A red border shows a size outside 30 to 300 dp. On release, a size under 10 dp hides
            // the layer and a size over 360 dp moves it to the background.
            boolean isLimitHit = doc.cornerSide < 30f || doc.cornerSide > 300f;
            borderPaint.setColor(isLimitHit ? Color.RED : ColorPalette.teal);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(dpToPx(2f));
            canvas.drawRoundRect(cornerRect, dpToPx(12), dpToPx(12), borderPaint);

            float cx = cornerRect.right;
            float cy = cornerRect.bottom;
            float arrowSize = dpToPx(11f);
            
            Paint arrowBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            arrowBg.setColor(ColorPalette.teal);
            // The resize handle sits on the bottom-right corner. onTouchEvent treats touches
            // within 26 dp of that corner as resizing.
            canvas.drawCircle(cx, cy, arrowSize, arrowBg);

            if (switchIcon != null) {
                float btnSize = dpToPx(21f);
                float btnX = cornerRect.right - dpToPx(20f);
                float btnY = cornerRect.top + dpToPx(20f);
                
                Paint btnBg = new Paint();
                btnBg.setColor(Color.WHITE);
                canvas.drawCircle(btnX, btnY, btnSize, btnBg);
                
                // This 36 dp icon area matches the 40 dp top-right tap zone checked in
                // onTouchEvent.
                RectF iconRect = new RectF(
                    cornerRect.right - dpToPx(38f),
                    cornerRect.top + dpToPx(2f),
                    cornerRect.right - dpToPx(2f),
                    cornerRect.top + dpToPx(38f)
                );
                BrushRenderer.drawFitBitmap(switchIcon, canvas, iconRect, 255);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout sets the document height from the view's aspect ratio. For example, a
        // width of 1000 in a 1080x1920 view gives about 1777.8.
        if (doc.height == 0f) {
            doc.height = (doc.width * h) / w;
            rebuildStrokeLayer();
        }
        if (strokeLayer == null) rebuildStrokeLayer();
        // Scale the pan offset with the view size.
        if (oldw > 0 && oldh > 0) {
            doc.offsetX *= w / (float) oldw;
            doc.offsetY *= h / (float) oldh;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        // The scale detector sees every event, including those the switch consumes below.
        scaleDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the stroke.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                e.getPointerId(0);
                lastX = e.getX();
                lastY = e.getY();
                dragging = false;

                RectF cornerRect = getCornerBounds();
                
                // Like onDraw, the corner layer takes touches only while it shows a reference.
                if ("corner".equals(doc.layer) && reference != null) {
                    RectF hitArea = new RectF(cornerRect);
                    // The hit area reaches 15 dp beyond the square so the edges are easier to
                    // grab.
                    hitArea.inset(-dpToPx(15f), -dpToPx(15f));
                    if (hitArea.contains(e.getX(), e.getY())) {
                        // The switch button is checked first, so a tap there never starts a move
                        // or resize.
                        if (e.getX() > cornerRect.right - dpToPx(40f) && e.getY() < cornerRect.top + dpToPx(40f)) {
                            doc.layer = "background";
                            if (changed != null) changed.perform();
                            invalidate();
                            touchMode = "switch";
                            return true;
                        }
                        
                        float myDist = (float) Math.hypot(e.getX() - cornerRect.right, e.getY() - cornerRect.bottom);
                        touchMode = myDist < dpToPx(26f) ? "resize" : "corner";
                        return true;
                    }
                }
                
                touchMode = "ink";
                points.clear();
                final InkPoint myPt = toDocument(e.getX(), e.getY());
                // The pressure is clamped to the range 0.2 to 1.5, the same range used for move
                // samples.
                float pressure = CommonUtils.coerceFloatInRange(e.getPressure(), 0.2f, 1.5f);
                
                points.add(new InkPoint(myPt.x, myPt.y, pressure));
                commitStroke();
                
                return true;

            case MotionEvent.ACTION_MOVE:
                int pc = e.getPointerCount();

                if (pc > 1) {
                    final float centerX = averageCoordinate(e, true);
                    final float centerY = averageCoordinate(e, false);

                    if (!"corner".equals(touchMode) && !"resize".equals(touchMode)) {
                        // Panning follows the change in the centroid of all pointers. This is
                        // skipped while the corner layer is being moved or resized.
                        doc.offsetX += centerX - lastX;
                        doc.offsetY += centerY - lastY;
                    }
                    lastX = centerX;
                    lastY = centerY;
                    invalidate();
                    return true;
                }

                if (dragging) return true;

                if ("corner".equals(touchMode)) {
                    // The limit, in dp, keeps the square inside the view. For example, at density
                    // 2, a width of 1080 px and a side of 150 dp give (1080 − 300) / 2 = 390.
                    final float margin = Math.max(0f, (getWidth() - dpToPx(doc.cornerSide)) / getResources().getDisplayMetrics().density);
                    doc.cornerX = CommonUtils.coerceFloatInRange(doc.cornerX + (e.getX() - lastX) / getResources().getDisplayMetrics().density, 0f, margin);
                    
                    final float marginY = Math.max(0f, (getHeight() - dpToPx(doc.cornerSide)) / getResources().getDisplayMetrics().density);
                    doc.cornerY = CommonUtils.coerceFloatInRange(doc.cornerY + (e.getY() - lastY) / getResources().getDisplayMetrics().density, 0f, marginY);
                    
                } else if ("resize".equals(touchMode)) {
                    // The change is the mean of the x and y movement, converted to dp and limited
                    // to 1 to 600.
                    doc.cornerSide = CommonUtils.coerceFloatInRange(
                            doc.cornerSide + 
                            ((e.getX() - lastX) + (e.getY() - lastY)) / 2 / 
                            getResources().getDisplayMetrics().density, 
                        1f, 600f);
                    
                } else if ("ink".equals(touchMode)) {
                    final int hist = e.getHistorySize();
                    // Batched historical samples are added first, in order, so fast moves keep
                    // every point.
                    for (int i = 0; i < hist; i++) {
                        final InkPoint hp = toDocument(
                            e.getHistoricalX(i), 
                            e.getHistoricalY(i)
                        );
                        final float hpress = CommonUtils.coerceFloatInRange(
                            e.getHistoricalPressure(i), 
                            0.2f, 
                            1.5f
                        );
                        points.add(new InkPoint(hp.x, hp.y, hpress));
                    }
                    final InkPoint lp = toDocument(e.getX(), e.getY());
                    final float lpress = CommonUtils.coerceFloatInRange(
                        e.getPressure(), 
                        0.2f, 
                        1.5f
                    );
                    points.add(new InkPoint(lp.x, lp.y, lpress));
                    commitStroke();
                }
                lastX = e.getX();
                lastY = e.getY();
                invalidate();
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into a pan; the stroke is dropped.
                dragging = true;
                activeStroke = null;
                points.clear();
                // Starting from the centroid keeps the first pan move from jumping.
                lastX = averageCoordinate(e, true);
                lastY = averageCoordinate(e, false);
                invalidate();
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // The lifted finger leaves the centroid, so the next pan move does not jump.
                int up = e.getActionIndex(), rest = e.getPointerCount() - 1;
                lastX = (averageCoordinate(e, true) * (rest + 1) - e.getX(up)) / rest;
                lastY = (averageCoordinate(e, false) * (rest + 1) - e.getY(up)) / rest;
                return true;

            case MotionEvent.ACTION_UP:
                if ("ink".equals(touchMode) && !dragging && activeStroke != null) {
                    InkStroke stroke = activeStroke;
                    // The stored stroke copies the preview's points and keeps its seed.
                    addStroke(new InkStroke(
                        stroke.brush, 
                        stroke.color, 
                        stroke.width, 
                        new ArrayList<>(stroke.points), 
                        stroke.seed
                    ));
                }
                if ("corner".equals(touchMode) || "resize".equals(touchMode)) {
                    // The corner layer's size is checked only on release, when it may hide the
                    // layer or move it to the background.
                    if (doc.cornerSide < 10f) {
                        doc.layer = "hidden";
                    } else if (doc.cornerSide > 360f) {
                        doc.layer = "background";
                    }
                }
                activeStroke = null;
                points.clear();
                touchMode = "";
                // This runs on every release, including after a switch tap or a dropped stroke.
                if (changed != null) changed.perform();
                invalidate();
                super.performClick();
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture adds no stroke and does not call changed.
                activeStroke = null;
                points.clear();
                touchMode = "";
                invalidate();
                return true;
        }
        return true;
    }
}
