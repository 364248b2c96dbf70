/*
 * Lets the user set the reference opacity with a seek bar. Drags update the document, the
 * preferences and the drawing live, and the document is saved when the touch ends.
 */
package app.ui;

import android.widget.SeekBar;

import com.briletra.app.MainActivity;

import checks.Checks;

public final class OpacitySeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;

    public OpacitySeekListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        if (z) {
            MainActivity mainActivity = this.activity;
            // Progress 0 gives 0.05 and each step adds 0.01, so the reference never becomes fully
            // transparent.
            mainActivity.getDocument().opacity = ((float) (i + 5)) / 100.0f;
            mainActivity.getSharedPrefs().edit().putFloat("reference.opacity", mainActivity.getDocument().opacity).apply();
            mainActivity.getDrawing().invalidate();
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saving once on release avoids writing the document for each drag step.
     */
    public final void onStopTrackingTouch(SeekBar seekBar) {
        DrawingStore drawingStore = this.activity.storage;
        if (drawingStore != null) {
            drawingStore.save(this.activity.getDocument());
        } else {
            Checks.fail("storage");
            throw null;
        }
    }
}
