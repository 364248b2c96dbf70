/*
 * Bridges the platform's OnBackInvokedCallback to the activity: each back invocation the system
 * delivers goes straight to handleBackNavigation, with no logic of its own.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

import com.briletra.app.MainActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {

    public final MainActivity activity;

    public BackInvokedListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity mainActivity = this.activity;
        mainActivity.handleBackNavigation();
    }
}
