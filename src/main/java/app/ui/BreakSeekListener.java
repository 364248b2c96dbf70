/*
 * Turns user drags on a break-length seek bar into minutes, stores them under break.minutes,
 * refreshes the label and reschedules the break reminder.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import com.briletra.app.MainActivity;

public final class BreakSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final TextView label;

    public BreakSeekListener(MainActivity mainActivity, TextView textView) {
        this.activity = mainActivity;
        this.label = textView;
    }

    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Only user changes count, so setting progress from code writes nothing.
        if (z) {
            // The steps are five minutes long and start at 15: progress 0 gives 15 and progress 3
            // gives 30.
            int i2 = (i * 5) + 15;
            MainActivity mainActivity = this.activity;
            TextView textView = this.label;
            mainActivity.getSharedPrefs().edit().putInt("break.minutes", i2).apply();
            MainActivity.updateReminderLabel(textView, mainActivity, i2);
            mainActivity.scheduleBreakReminder();
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
