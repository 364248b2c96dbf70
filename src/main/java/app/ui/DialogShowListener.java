/*
 * Once an AlertDialog is shown, installs its positive-button handler as a ClickAction built from
 * the entitlement manager, the text input, the dialog and the activity.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final StripeEntitlementManager activity;
    public final Activity callback;
    public final AlertDialog dialog;
    public final EditText input;

    public DialogShowListener(AlertDialog alertDialog, StripeEntitlementManager stripeEntitlementManager, EditText editText, Activity activity) {
        this.dialog = alertDialog;
        this.activity = stripeEntitlementManager;
        this.input = editText;
        this.callback = activity;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // The dialog's buttons exist only after show. A listener set directly on the button, here
        // -1 (BUTTON_POSITIVE), replaces the default one that dismisses the dialog, so closing is
        // left to the action.
        this.dialog.getButton(-1).setOnClickListener(new ClickAction(this.activity, this.input, this.dialog, this.callback, 0));
    }
}
