/*
 * Runs a recovery-code restore in two hops. A mode-0 task posts the code to the owner's restore
 * endpoint and wraps the response or any throwable. It then posts a mode-1 task to the main
 * handler, carrying that result in payload. The mode-1 task updates the owner's flags and applies
 * the returned entitlement. It then closes the dialog or marks the input field with an error. The
 * mode field picks which half run performs.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.briletra.app.R;

import org.json.JSONObject;

import types.Failure;
import types.Results;
import types.Unit;

public final class RecoveryTask implements Runnable {
    public final int mode;
    public final StripeEntitlementManager owner;
    public final Activity activity;
    public final AlertDialog dialog;
    /**
     * Holds the recovery code string in mode 0, and in mode 1 either a JSONObject response or a
     * Failure.
     */
    public final Object payload;
    public final EditText input;

    // Delivers the outcome of a restore request on the main thread.
    public RecoveryTask(StripeEntitlementManager owner, Activity activity, AlertDialog dialog, Object payload, EditText input) {
        this.mode = 1;
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
        this.payload = payload;
        this.input = input;
    }

    // Sends the recovery code to the server in the background.
    public RecoveryTask(StripeEntitlementManager owner, String code, Activity activity, AlertDialog dialog, EditText input) {
        this.mode = 0;
        this.owner = owner;
        this.payload = code;
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                requestRestore();
                return;
            default:
                showRestoreResult();
                return;
        }
    }

    private void requestRestore() {
        String code = (String) this.payload;
        Object result;
        try {
            // Any throwable, including network, status or JSON errors, becomes a Failure, so the
            // main-thread half is always posted.
            result = this.owner.postRequest("restore", new JSONObject().put("recoveryCode", code));
        } catch (Throwable th) {
            result = new Failure(th);
        }
        ResourceFetcher.mainHandler.post(new RecoveryTask(this.owner, this.activity, this.dialog, result, this.input));
    }

    private void showRestoreResult() {
        StripeEntitlementManager owner = this.owner;
        Context context = owner.activity;
        // Does nothing unless the owner finished construction. Otherwise it clears pending, which
        // lets refresh run again.
        if (owner.ready) {
            owner.pending = false;
            AlertDialog alertDialog = this.dialog;
            // If the activity is destroyed or the owner isn't initialized, the dialog is simply
            // dismissed and the entitlement is left alone.
            if (owner.initialized && !this.activity.isDestroyed()) {
                Throwable error = Results.failureOf(this.payload);
                TextView edit = this.input;
                if (error == null) {
                    JSONObject response = (JSONObject) this.payload;
                    Object outcome;
                    try {
                        owner.applyEntitlement(response);
                        // A response with unlocked false makes applyEntitlement clear
                        // hasEntitlement, so it also ends here and shows the invalid-code error.
                        if (!owner.hasEntitlement) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        outcome = Unit.INSTANCE;
                    } catch (Throwable th) {
                        outcome = new Failure(th);
                    }
                    if (!(outcome instanceof Failure)) {
                        alertDialog.dismiss();
                    }
                    if (Results.failureOf(outcome) != null) {
                        edit.setError(context.getString(R.string.stripe_recovery_invalid));
                    }
                } else {
                    edit.setError(context.getString(R.string.stripe_recovery_invalid));
                }
                // -1 is the positive button. It is re-enabled whenever the dialog is still open,
                // which happens after an error because success dismisses it.
                if (alertDialog.isShowing()) {
                    alertDialog.getButton(-1).setEnabled(true);
                }
                // The listener is notified on both success and error.
                MenuAction menuAction = owner.listener;
                if (menuAction != null) {
                    menuAction.perform();
                }
            } else {
                alertDialog.dismiss();
            }
        }
    }
}
