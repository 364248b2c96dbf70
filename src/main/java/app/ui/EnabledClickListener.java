package app.ui;

import android.view.View;

import callbacks.Action;

// Runs the button's action only while the button is enabled.
public final class EnabledClickListener implements View.OnClickListener {
    public final IconButton view;

    public final Action action;
    public EnabledClickListener(IconButton icon, Action action) {
        view = icon;
        this.action = action;
    }
    @Override
    public final void onClick(View v) {
        // This checks the stored button rather than v. IconButton passes itself, so the two are
        // the same.
        if (view.isEnabled()) action.perform();
    }
}
