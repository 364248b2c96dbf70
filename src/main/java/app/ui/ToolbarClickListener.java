/*
 * Dispatches toolbar clicks by action code. Codes 0 and 1 run the Action stored in data. Any other
 * code treats data as the activity and fills the custom colour dialog. In that dialog a colour
 * wheel and a 0–100 brightness slider get one hsv array, taken from the document's colour. Both of
 * their callbacks also receive the same preview swatch.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.util.CommonUtils;

import callbacks.Action;

import com.briletra.app.MainActivity;

public final class ToolbarClickListener implements View.OnClickListener {
    public final int action;
    public final Object data;

    public ToolbarClickListener(int action, Object data) {
        this.action = action;
        this.data = data;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                ((Action) this.data).perform();
                return;
            case 1:
                ((Action) this.data).perform();
                return;
            default:
                openCustomColor((MainActivity) this.data);
                return;
        }
    }

    // Fills the custom color dialog with a color wheel, a preview swatch and a brightness slider.
    private static void openCustomColor(MainActivity activity) {
        LinearLayout row = (LinearLayout) activity.showDialog("customColor", false).second;
        // Filled from the document colour. The same array is handed to the wheel and to the
        // slider's listener, so their edits land in one place.
        float[] hsv = new float[3];
        Color.colorToHSV(activity.getDocument().color, hsv);
        View swatch = new View(activity);
        swatch.setBackground(CommonUtils.buildRoundedBoxWithDefaults(activity, activity.getDocument().color, 100, 0, 4));
        ColorWheelView wheel = new ColorWheelView(activity, hsv, new BrushColorCallback(activity, swatch));
        wheel.setContentDescription(activity.getCopy().localize("Custom color"));
        wheel.setTag("tools.colorWheel");
        row.addView(wheel, MainActivity.linearParams(activity, 0, 260, 3));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(activity, 56), CommonUtils.dpToPx(activity, 56));
        // 1 is Gravity.CENTER_HORIZONTAL, which centres the fixed 56dp swatch in the row.
        previewParams.gravity = 1;
        row.addView(swatch, previewParams);
        SeekBar slider = new SeekBar(activity);
        slider.setMax(100);
        // Brightness from 0 to 1 is scaled to 0–100 and truncated: 0.5 gives 50, and 0.999 gives
        // 99.
        slider.setProgress((int) (hsv[2] * 100));
        slider.setContentDescription(activity.getCopy().localize("Custom color"));
        slider.setOnSeekBarChangeListener(new ColorSeekListener(hsv, activity, swatch));
        row.addView(slider, MainActivity.linearParams(activity, 0, 56, 3));
    }
}
