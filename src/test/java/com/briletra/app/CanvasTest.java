/*
 * Drives the drawing screen with simulated touches and clicks under Robolectric, then checks the
 * resulting DrawingState, the saved drawing JSON and exported bitmaps. Each test calls start()
 * first; drag, pinch and the direct touch calls all target the view tagged canvas.paper. settle()
 * after a gesture lets queued work such as saving finish before anything is asserted. restart()
 * checks what survives a new start, and countTagged and shadowOnProgress support the brushes
 * dialog test by walking view trees and firing a SeekBar listener as if the user moved it.
 */
package com.briletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import app.ui.DrawingState;
import app.ui.DrawingView;
import app.ui.InkStroke;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CanvasTest extends AppTest {
    /**
     * Looks the surface up by tag on every call, so it follows the current view after a restart.
     */
    private DrawingView paper() {
        return find("canvas.paper");
    }

    /**
     * Takes flat x,y pairs: the first pair is the DOWN, every later pair a MOVE, and the last pair
     * is repeated as the UP, so a single pair gives a DOWN and UP at one point, a tap.
     */
    private void drag(float... xy) {
        DrawingView paper = paper();
        touch(paper, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(paper, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(paper, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        // Lets queued work run so strokes and saves are in place before assertions.
        settle();
    }

    @Test
    public void dragDrawsAStrokeAndTapADotAndBothAreSaved() throws Exception {
        start();
        DrawingState doc = activity.getDocument();
        // A three-point drag, then a single-pair tap that must still record a one-point stroke.
        drag(100, 300, 150, 350, 200, 400);
        drag(250, 250);
        assertEquals(2, doc.strokes.size());
        InkStroke stroke = doc.strokes.get(0);
        assertEquals("crayon", stroke.brush);
        assertEquals(doc.color, stroke.color);
        // Crayon strokes store brushSize times 2.4/3, i.e. 0.8 of it; a brushSize of 30 gives 24.
        assertEquals(doc.brushSize * 2.4f / 3f, stroke.width, 0.001f);
        assertEquals(3, stroke.points.size());
        assertEquals(1, doc.strokes.get(1).points.size());
        // Reads the saved drawing from disk to prove both strokes were written, not only held in
        // memory.
        assertEquals(2, new JSONObject(drawingJson()).getJSONArray("strokes").length());
    }

    @Test
    public void drawingToolAndViewSurviveANewStart() {
        start();
        activity.getDrawing().setTool("pen");
        activity.getDocument().color = Color.BLUE;
        drag(100, 300, 200, 400);
        // Zoom is changed after the last stroke, so its survival shows view state is persisted on
        // its own.
        activity.getDocument().zoom = 2f;
        DrawingState before = activity.getDocument();
        restart();
        DrawingState after = activity.getDocument();
        assertEquals(1, after.strokes.size());
        // Compares whole point lists, so the restored stroke must keep every point in order.
        assertEquals(before.strokes.get(0).points, after.strokes.get(0).points);
        assertEquals("pen", after.brush);
        assertEquals(Color.BLUE, after.color);
        assertEquals(before.brushSize, after.brushSize, 0f);
        assertEquals(2f, after.zoom, 0f);
        assertEquals("first-egg", after.artworkId);
    }

    @Test
    public void aDrawingThatFailsItsChecksIsShownAsUnopenedAndKept() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drawing.json");
        // Valid JSON holding only schemaVersion, which fails the document checks.
        String broken = "{\"schemaVersion\":2}";
        Files.write(file.toPath(), broken.getBytes(StandardCharsets.UTF_8));
        start();
        // The paper stays disabled, so the drag below must add nothing.
        assertFalse(paper().isEnabled());
        assertEquals("This drawing could not be opened. Its original file is still safe.", toast());
        drag(100, 300, 200, 400);
        // The full pause, stop, destroy sequence gives the activity every chance to save; the file
        // must still hold the exact broken bytes.
        controller.pause().stop().destroy();
        settle();
        assertEquals(broken, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Two fingers around (200, 400), each from half the distance "from" to half "to". */
    private void pinch(DrawingView paper, int from, int to) {
        touch(paper, MotionEvent.ACTION_DOWN, 200 - from, 400 - from);
        // Pointer index 1 is packed into the action bits so this POINTER_DOWN reports the second
        // finger; both positions are passed because the event carries every active pointer.
        touch(paper, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - from, 400 - from, 200 + from, 400 + from);
        // Steps d one unit toward to in either direction and stops before reaching it; the UP then
        // lands at to. When from equals to, no MOVE is sent.
        for (int d = from; d != to; d += Integer.signum(to - from)) {
            touch(paper, MotionEvent.ACTION_MOVE, 200 - d, 400 - d, 200 + d, 400 + d);
        }
        touch(paper, MotionEvent.ACTION_UP, 200 + to, 400 + to);
    }

    @Test
    public void twoFingersPanAndZoomWithinLimitsAndDropTheStroke() {
        start();
        DrawingView paper = paper();
        DrawingState doc = activity.getDocument();
        touch(paper, MotionEvent.ACTION_DOWN, 150, 300);
        touch(paper, MotionEvent.ACTION_MOVE, 160, 310);
        // A second finger arriving mid-stroke cancels the stroke in progress, so activeStroke is
        // null and nothing is saved.
        touch(paper, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 310, 260, 410);
        assertNull(paper.activeStroke);
        float offset = doc.offsetY;
        // Both fingers move down by 50, so the vertical pan grows by about 50.
        touch(paper, MotionEvent.ACTION_MOVE, 160, 360, 260, 460);
        assertEquals(offset + 50, doc.offsetY, 0.5f);
        touch(paper, MotionEvent.ACTION_UP, 160, 360);
        assertEquals(0, doc.strokes.size());
        // The spread grows from 50 to 200 per side, a factor of 4, leaving the zoom strictly
        // between 3 and 6.
        pinch(paper, 50, 200);
        assertTrue(doc.zoom > 3f && doc.zoom < 6f);
        // Another factor-4 spread would pass 6, so the zoom is held at 6.
        pinch(paper, 50, 200);
        assertEquals(6f, doc.zoom, 0f);
        // Each 200-to-80 pinch divides the spread by 2.5: 6 becomes 2.4, then 0.96, which is held
        // at 1, and the third pinch stays at 1.
        pinch(paper, 200, 80);
        pinch(paper, 200, 80);
        pinch(paper, 200, 80);
        assertEquals(1f, doc.zoom, 0f);
    }

    @Test
    public void undoAndRedoFollowTheHistoryAndANewStrokeClearsRedo() {
        start();
        View undo = find("canvas.undo"), redo = find("canvas.redo");
        drag(100, 300, 200, 400);
        drag(120, 320, 220, 420);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        click("canvas.undo");
        assertEquals(1, activity.getDocument().strokes.size());
        assertTrue(redo.isEnabled());
        click("canvas.redo");
        assertEquals(2, activity.getDocument().strokes.size());
        assertFalse(redo.isEnabled());
        click("canvas.undo");
        // After one undo a redo entry exists; a new stroke must empty redoStrokes and disable
        // redo.
        drag(50, 50, 60, 60);
        assertFalse(redo.isEnabled());
        assertEquals(0, activity.getDocument().redoStrokes.size());
    }

    @Test
    public void clearShowsAPreviewClearsThePaperAndCanBeUndone() {
        start();
        drag(100, 300, 200, 400);
        click("canvas.clear");
        // Clear only opens a confirmation; nothing is cleared until canvas.confirmClear is tapped.
        assertTrue(dialogOpen("clear"));
        click("canvas.confirmClear");
        assertFalse(dialogOpen("clear"));
        // exportBitmap(false) leaves out the reference, so the cleared centre pixel is plain
        // white.
        Bitmap cleared = activity.getDrawing().exportBitmap(false);
        assertEquals(Color.WHITE, cleared.getPixel(cleared.getWidth() / 2, cleared.getHeight() / 2));
        // Clearing is itself an undo step: one undo brings the crayon stroke back.
        click("canvas.undo");
        assertEquals(1, activity.getDocument().strokes.size());
        assertEquals("crayon", activity.getDocument().strokes.get(0).brush);
    }

    @Test
    public void brushesDialogSetsToolPaletteColourAndCustomColour() throws Exception {
        start();
        // Set beforehand so picking the pen can be seen replacing it with 12.
        activity.getDocument().brushSize = 54f;
        click("canvas.tools");
        click("brush.pen");
        assertEquals("pen", activity.getDocument().brush);
        assertEquals(12f, activity.getDocument().brushSize, 0f);
        // The config's palette lists #F77D68 twice; it shows once.
        assertEquals(11, countTagged(find("color.#F77D68").getRootView(), "color."));
        click("color.#3A7BD5");
        assertEquals(Color.parseColor("#3A7BD5"), activity.getDocument().color);
        assertFalse(dialogOpen("tools"));
        // Edits the palette array held by the loaded config in place, so the next opening of the
        // dialog sees the added entries.
        JSONArray palette = activity.getContent().content.config.getJSONObject("theme").getJSONObject("brush").getJSONArray("palette");
        // Adds thirty distinct six-digit colour strings; the assertion below expects 32 swatches
        // rather than 11 plus 30.
        for (int i = 0; i < 30; i++) palette.put(String.format("#%06X", i * 4099));
        click("canvas.tools");
        assertEquals(32, countTagged(find("color.#F77D68").getRootView(), "color."));
        click("tools.customColor");
        View wheel = find("tools.colorWheel");
        // Touches the wheel at its horizontal centre, 12 pixels from the top; the hue should come
        // out near 90 degrees.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 12);
        float[] hsv = new float[3];
        Color.colorToHSV(activity.getDocument().color, hsv);
        assertEquals(90f, hsv[0], 3f);
        // Relies on the brightness SeekBar being the fourth child of the wheel's parent.
        SeekBar brightness = (SeekBar) ((android.view.ViewGroup) wheel.getParent()).getChildAt(3);
        // With animate false this only moves the bar; the listener is then fired by hand as a user
        // change.
        brightness.setProgress(40, false);
        shadowOnProgress(brightness, 40);
        Color.colorToHSV(activity.getDocument().color, hsv);
        assertEquals(0.4f, hsv[2], 0.01f);
        drag(100, 300, 200, 400);
        assertEquals(activity.getDocument().color, activity.getDocument().strokes.get(0).color);
    }

    /**
     * Calls the listener Robolectric recorded on the bar with fromUser true, so code that ignores
     * programmatic changes still reacts.
     */
    private void shadowOnProgress(SeekBar bar, int progress) {
        org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * Counts leaf views whose String tag starts with prefix, depth first; a ViewGroup's own tag is
     * never counted, and a null root counts 0.
     */
    private int countTagged(View root, String prefix) {
        if (root instanceof android.view.ViewGroup) {
            int count = 0;
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) count += countTagged(group.getChildAt(i), prefix);
            return count;
        }
        return root != null && root.getTag() instanceof String && ((String) root.getTag()).startsWith(prefix) ? 1 : 0;
    }

    @Test
    public void brushWidthOffersEightPresetsAndSetsTheTappedOne() {
        start();
        activity.getDocument().brushSize = 30f;
        click("canvas.size");
        // Looks up size.0 to size.7, so all eight presets must exist.
        for (int i = 0; i < 8; i++) find("size." + i);
        click("size.7");
        assertEquals(54f, activity.getDocument().brushSize, 0.01f);
        assertFalse(dialogOpen("size"));
    }

    @Test
    public void eraserTogglesBackToTheToolAndErasesInkOnly() {
        start();
        activity.getDrawing().setTool("pen");
        activity.getDocument().color = Color.RED;
        drag(100, 400, 300, 400);
        click("canvas.eraser");
        assertEquals("eraser", activity.getDocument().brush);
        assertTrue(find("canvas.eraser").isSelected());
        drag(100, 400, 300, 400);
        Bitmap plain = activity.getDrawing().exportBitmap(false);
        // Maps screen y 400 into the document, then scales to a bitmap row in integers: document y
        // 600 on a 1200-high document and a 600-pixel bitmap gives row 300.
        int middle = (int) activity.getDrawing().toDocument(200, 400).y * plain.getHeight() / (int) activity.getDocument().height;
        assertEquals(Color.WHITE, plain.getPixel(plain.getWidth() / 2, middle));
        Bitmap withReference = activity.getDrawing().exportBitmap(true);
        // With the reference included that row is not white, so the eraser removed only ink.
        assertNotEquals(Color.WHITE, withReference.getPixel(withReference.getWidth() / 2, middle));
        // A second tap on the eraser returns to the tool used before it, pen here.
        click("canvas.eraser");
        assertEquals("pen", activity.getDocument().brush);
    }

    @Test
    public void referenceMovesToTheCornerWhereItMovesResizesAndSwitchesBack() {
        start();
        DrawingView paper = paper();
        DrawingState doc = activity.getDocument();
        click("canvas.reference");
        // The first tap moves the reference into a corner square and hides the reference button.
        assertEquals("corner", doc.layer);
        assertEquals(View.GONE, find("canvas.reference").getVisibility());
        // Move: drag from the middle of the corner square.
        touch(paper, MotionEvent.ACTION_DOWN, 60, 120);
        touch(paper, MotionEvent.ACTION_MOVE, 90, 150);
        touch(paper, MotionEvent.ACTION_UP, 90, 150);
        assertEquals(46f, doc.cornerX, 0.5f);
        assertEquals(100f, doc.cornerY, 0.5f);
        // Resize from the bottom-right handle past the largest size: back to the background.
        android.graphics.RectF corner = paper.getCornerBounds();
        // Starting on the bottom-right corner grabs the resize handle; dragging 300 past it
        // exceeds the largest size and returns the reference to the background.
        touch(paper, MotionEvent.ACTION_DOWN, corner.right, corner.bottom);
        touch(paper, MotionEvent.ACTION_MOVE, corner.right + 300, corner.bottom + 300);
        touch(paper, MotionEvent.ACTION_UP, corner.right + 300, corner.bottom + 300);
        assertEquals("background", doc.layer);
        click("canvas.reference");
        corner = paper.getCornerBounds();
        touch(paper, MotionEvent.ACTION_DOWN, corner.right, corner.bottom);
        // Dragging the handle onto the top-left corner shrinks the square past its smallest size,
        // which hides the reference.
        touch(paper, MotionEvent.ACTION_MOVE, corner.left, corner.top);
        touch(paper, MotionEvent.ACTION_UP, corner.left, corner.top);
        assertEquals("hidden", doc.layer);
        click("canvas.reference");
        assertEquals("background", doc.layer);
        click("canvas.reference");
        corner = paper.getCornerBounds();
        // A tap inside the square, away from the handle, switches the reference back to the
        // background.
        touch(paper, MotionEvent.ACTION_DOWN, corner.right - 10, corner.top + 10);
        touch(paper, MotionEvent.ACTION_UP, corner.right - 10, corner.top + 10);
        assertEquals("background", doc.layer);
    }

    @Test
    public void backOnTheCanvasSavesAndCloses() throws Exception {
        start();
        drag(100, 300, 200, 400);
        // Back must save before finishing; the saved JSON then holds the single stroke.
        activity.onBackPressed();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(1, new JSONObject(drawingJson()).getJSONArray("strokes").length());
    }
}
