/*
 * Builds MainActivity and checks its first state: the canvas screen, all eleven toolbar views
 * found by tag, undo disabled while paper is enabled, and a reference already on the drawing.
 */
package com.briletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheCanvasWithItsToolbar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("canvas", activity.screen);
        View root = activity.root;
        for (String tag : new String[]{"canvas.paper", "canvas.reference", "canvas.undo", "canvas.redo", "canvas.clear",
                "canvas.library", "canvas.tools", "canvas.size", "canvas.eraser", "canvas.export", "canvas.settings"}) {
            assertNotNull(tag, root.findViewWithTag(tag));
        }
        assertFalse(root.findViewWithTag("canvas.undo").isEnabled());
        assertTrue(root.findViewWithTag("canvas.paper").isEnabled());
        // This is read right after setup with no settling, so the reference must already be set by
        // then.
        assertNotNull(activity.getDrawing().getReference());
    }
}
