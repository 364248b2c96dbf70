package app.ui;

import com.briletra.app.MainActivity;

import callbacks.Action;
import checks.Checks;
import types.Unit;

import java.util.LinkedHashMap;

/**
 * Action that stores the dock side as the "dock.right" preference, refreshes the dock selection
 * from the settings map, and redraws the canvas when that screen is showing.
 */
public final class DockPreferenceTask implements Action {
    public final boolean dockRight;
    public final MainActivity activity;
    public final LinkedHashMap settings;

    public DockPreferenceTask(MainActivity mainActivity, boolean z, LinkedHashMap linkedHashMap) {
        this.activity = mainActivity;
        this.dockRight = z;
        this.settings = linkedHashMap;
    }

    @Override
    public final Object perform() {

        // apply commits in memory at once and writes to disk asynchronously, so the UI thread is
        // not blocked.
        activity.getSharedPrefs()
                .edit()
                .putBoolean("dock.right", dockRight)
                .apply();

        MainActivity.updateDockSelection(activity, settings);

        if (Checks.equal(activity.screen, "canvas")) {
            activity.showCanvas();
        }
        return Unit.INSTANCE;
    }
}
