/*
 * Stores the switch's checked state under break.enabled in the activity's shared preferences, then
 * has the activity reschedule its break reminder.
 */
package app.ui;

import android.widget.CompoundButton;

import com.briletra.app.MainActivity;

public final class BreakToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public BreakToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.getSharedPrefs().edit().putBoolean("break.enabled", isChecked).apply();
        // Runs after apply(), which updates the in-memory preferences at once, so a reminder that
        // reads break.enabled sees the new value.
        activity.scheduleBreakReminder();
    }
}
