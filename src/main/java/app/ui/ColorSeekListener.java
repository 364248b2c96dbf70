/*
 * Seek bar listener that edits only the brightness, the HSV value, of the drawing color. It writes
 * into a shared hsv array, converts it to the document color, repaints the preview swatch,
 * schedules a save and refreshes the tools.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.SeekBar;

import app.util.CommonUtils;

import com.briletra.app.MainActivity;

import checks.Checks;

public final class ColorSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final float[] hsv;
    public final View preview;

    public ColorSeekListener(float[] hsv, MainActivity mainActivity, View view) {
        this.hsv = hsv;
        this.activity = mainActivity;
        this.preview = view;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress changes made from code are ignored, so setting the bar's position does not
        // rewrite or save the color.
        if (fromUser) {
            // Progress is read as a percentage: 50 gives value 0.5 and 100 gives 1.0, while hue
            // and saturation stay as held in hsv[0] and hsv[1].
            this.hsv[2] = progress / 100.0f;
            MainActivity mainActivity = this.activity;
            mainActivity.getDocument().color = Color.HSVToColor(this.hsv);
            GradientDrawable drawable = CommonUtils.buildRoundedBoxWithDefaults(mainActivity, mainActivity.getDocument().color, 100, 0, 4);
            this.preview.setBackground(drawable);
            DrawingStore drawingStore = mainActivity.storage;
            if (drawingStore == null) {
                Checks.fail("storage");
                throw null;
            }
            drawingStore.scheduleSave(mainActivity.getDocument());
            mainActivity.refreshToolStates();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
