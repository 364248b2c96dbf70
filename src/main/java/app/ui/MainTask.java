/*
 * Action whose tag selects a callback to run on the activity, and which returns Unit in every
 * case. Tag 0 switches the library to a chosen theme, and tag 1 saves the drawing after an edit.
 * Any other tag clears the canvas and dismisses the given dialog.
 */
package app.ui;

import android.app.Dialog;

import com.briletra.app.MainActivity;

import callbacks.Action;
import checks.Checks;
import collections.EmptyItems;
import types.Unit;

public final class MainTask implements Action {
    public final MainActivity activity;
    public final Object payload;
    public final int tag;

    public MainTask(MainActivity mainActivity, Object payload, int tag) {
        this.tag = tag;
        this.activity = mainActivity;
        this.payload = payload;
    }

    @Override
    public final Object perform() {
        Unit unit = Unit.INSTANCE;
        Object payload = this.payload;
        MainActivity mainActivity = this.activity;
        switch (this.tag) {
            case 0: {
                String chipID = (String) payload;
                // Grid state is saved while themeId still holds the previous theme; moving this
                // call below the assignment would run it after the switch.
                mainActivity.saveGridState();
                mainActivity.themeId = chipID;
                mainActivity.showLibrary(false);
                mainActivity.persistBookProgress();
                break;
            }
            case 1: {
                DrawingView drawingView = (DrawingView) payload;
                DrawingStore drawingStore = mainActivity.storage;
                if (drawingStore == null) {
                    Checks.fail("storage");
                    throw null;
                }
                drawingStore.scheduleSave(drawingView.getDocument());
                // Tool states are refreshed only while the canvas screen is showing.
                if (Checks.equal(mainActivity.screen, "canvas")) {
                    mainActivity.refreshToolStates();
                }
                break;
            }
            default: {
                Dialog dialog = (Dialog) payload;
                DrawingView drawing = mainActivity.getDrawing();
                // Clearing is added as a stroke of type "clear" with an empty item list, and
                // invalidate then schedules a redraw.
                drawing.addStroke(new InkStroke("clear", 0, 1.0f, EmptyItems.INSTANCE));
                drawing.invalidate();
                dialog.dismiss();
                break;
            }
        }
        return unit;
    }
}
