/*
 * Runs one grown-up action, chosen by the integer code fixed at construction. Codes 0 to 12 each
 * run one branch, and any other code falls to the default. Branches 1 to 3 need the activity's
 * billing manager and end in the IllegalStateException from Checks.fail when it is null. Code 0
 * goes through the grown-up gate by handing it a new GrownUpAction with code 11, so one class
 * serves both the gate and the action behind it. Dialog branches build their views at once and
 * give the button handling to separate callback classes.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.util.CommonUtils;
import com.briletra.app.MainActivity;
import com.briletra.app.R;
import core.AssetStore;

import callbacks.Action;
import checks.Checks;
import types.Unit;
import types.Failure;
import types.Results;
import types.Pair;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs one of the grown-ups' actions (Pro purchase and restore, links, sharing), chosen by the
 * code given at construction. Every branch returns Unit.INSTANCE.
 */
public final class GrownUpAction implements Action {
    /**
     * The branch code never changes, so the same object can be stored and performed again.
     */
    public final int action;
    public final MainActivity activity;

    public GrownUpAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object perform() {
        int action = this.action;
        Object object = Unit.INSTANCE;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                {
                    // The gate receives a task with code 11, which opens the privacy page.
                    activity.requireGate(new GrownUpAction(activity, 11));
                    return object;
                }
            case 1:
                {
                    StripeEntitlementManager manager = activity.billing;
                    if (manager == null) {
                        Checks.fail("billing");
                        // If Checks.fail ever returns, throw null still ends the branch with a
                        // NullPointerException.
                        throw null;
                    }
                    // Starts only when nothing is pending or checking, there is no entitlement,
                    // and lastCheck is exactly TRUE; null or FALSE skips it. Setting pending first
                    // keeps a second tap from queuing another run.
                    if (!manager.pending && !manager.checking && !manager.hasEntitlement() && Checks.equal(manager.lastCheck, Boolean.TRUE)) {
                        manager.pending = true;
                        manager.lastResponse = null;
                        // The listener runs before the task is queued, so anything it updates
                        // already sees pending set and lastResponse cleared.
                        final MenuAction listener = manager.listener;
                        if (listener != null) {
                            listener.perform();
                        }
                        // The ActionTask with code 1 gets the manager and this activity, and the
                        // manager's executor runs it.
                        manager.executor.execute(new ActionTask(manager, activity, 1));
                    }
                    return object;
                }
            case 2:
                {
                    StripeEntitlementManager manager = activity.billing;
                    if (manager == null) {
                        Checks.fail("billing");
                        throw null;
                    }
                    // Code 2 only asks the manager to refresh. None of the guards of code 1 apply
                    // here.
                    manager.refresh();
                    return object;
                }
            case 3:
                {
                    StripeEntitlementManager manager = activity.billing;
                    if (manager == null) {
                        Checks.fail("billing");
                        throw null;
                    }
                    // Texts come from the manager's own activity, which may differ from the
                    // activity running this action. The input and the dialog are built on this
                    // activity.
                    MainActivity owner = manager.activity;
                    EditText input = new EditText(activity);
                    input.setMinLines(2);
                    input.setMaxLines(5);
                    input.setInputType(655361);
                    input.setImportantForAutofill(8);
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(new AssetStore(owner, 3).localize("Restore purchases"))
                            .setMessage(owner.getString(R.string.stripe_recovery_help))
                            .setView(input)
                            .setNegativeButton(17039360, null)
                            .setPositiveButton(new AssetStore(owner, 3).localize("Restore purchases"), null)
                            .create();
                    // The positive button gets no listener above. AlertDialog buttons exist only
                    // after show(), so this listener must be set before show().
                    dialog.setOnShowListener(new DialogShowListener(dialog, manager, input, activity));
                    // The dialog is stored on the manager before show, so the manager holds it
                    // from the moment it appears.
                    manager.dialog = dialog;
                    dialog.show();
                    return object;
                }
            case 4:
                {
                    // The pair holds the dialog first and its content layout second, and the
                    // layout is filled below.
                    final Pair content = activity.showDialog("access-code", false);
                    Dialog dialog = (Dialog) content.first;
                    LinearLayout page = (LinearLayout) content.second;
                    page.addView(activity.createLabel(activity.getCopy().localize("Access code"), 21f, true), MainActivity.linearParams(activity, 0, 0, 7));
                    EditText code = new EditText(activity);
                    code.setSingleLine(false);
                    code.setMinLines(2);
                    code.setMaxLines(4);
                    code.setInputType(655361);
                    code.setImportantForAutofill(8);
                    code.setContentDescription(activity.getCopy().localize("Access code"));
                    // The tags let tests find the input and the button by name.
                    code.setTag("access-code.input");
                    page.addView(code, MainActivity.linearParams(activity, 0, 108, 3));
                    TextView message = activity.createLabel("", 15f, false);
                    page.addView(message, MainActivity.linearParams(activity, 0, -2, 3));
                    // The callback gets the input, the dialog and the message label, so it can
                    // read the code and report into the label.
                    final View activate = activity.createButton(activity.getCopy().localize("Activate"), new AccessCodeCallback(activity, code, dialog, message));
                    activate.setTag("access-code.activate");
                    page.addView(activate, MainActivity.linearParams(activity, 0, 0, 7));
                    return object;
                }
            case 5:
                {
                    // Codes 5, 6, 10 and any unknown code all show the Pro dialog.
                    activity.showProDialogIfAllowed();
                    return object;
                }
            case 6:
                {
                    activity.showProDialogIfAllowed();
                    return object;
                }
            case 7:
                {
                    // Opens the site's home page under the device language's path. English adds
                    // nothing; any other language adds a slash and its code.
                    activity.openLink("https://doodlenest.example" + activity.getCopy().localePath() + "/");
                    return object;
                }
            case 8:
                {
                    // Opens the help mail address through the same openLink used for web pages.
                    activity.openLink("mailto:help@doodlenest.example");
                    return object;
                }
            case 9:
                {
                    // Shares the store listing link as plain text through a chooser.
                    Intent send = new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", "https://play.google.com/store/apps/details?id=YOUR_APP_ID");
                    activity.startActivity(Intent.createChooser(send, activity.getCopy().localize("Recommend to friends")));
                    return object;
                }
            case 10:
                {
                    activity.showProDialogIfAllowed();
                    return object;
                }
            case 11:
                {
                    // Opens the privacy page under the same language path. Code 0 reaches this
                    // branch after the gate is passed.
                    activity.openLink("https://doodlenest.example" + activity.getCopy().localePath() + "/privacy/");
                    return object;
                }
            case 12:
                {
                    // Without a bitmap nothing happens and no message is shown.
                    final Bitmap bitmap = activity.pictureBitmap;
                    if (bitmap != null) {
                        // Writes the drawing to a cached PNG and shares it through the FileProvider.
                        Object ok;
                        try {
                            File folder = new File(activity.getCacheDir(), "outgoing");
                            // The result of mkdirs is ignored. If the folder is missing, opening
                            // the stream throws and ends in the toast below.
                            folder.mkdirs();
                            // The timestamp gives each export a new file name.
                            File file = new File(folder, "DoodleNest-" + System.currentTimeMillis() + ".png");
                            FileOutputStream stream = new FileOutputStream(file);
                            try {
                                // PNG is lossless, so the quality value of 100 has no effect.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            } catch (Throwable error) {
                                // The stream is closed on both the error and success paths.
                                CommonUtils.closeSuppressing(stream, error);
                                throw error;
                            }
                            stream.close();
                            // getUriForFile throws when the file lies outside the provider's
                            // configured paths, and that also ends in the toast below.
                            Uri uri = FileProvider.getUriForFile(activity, "com.briletra.app.fileprovider", file);
                            Intent share = new Intent("android.intent.action.SEND").setType("image/png").putExtra("android.intent.extra.STREAM", uri).addFlags(1);
                            // The URI also goes in as clip data, which is how Android carries the
                            // URI grant through a chooser to the chosen app.
                            share.setClipData(ClipData.newUri(activity.getContentResolver(), "Doodle Nest", uri));
                            activity.startActivity(Intent.createChooser(share, activity.getCopy().localize("Share this drawing")));
                            ok = object;
                        } catch (Throwable error) {
                            // Any throwable here, including one rethrown above, becomes a Failure.
                            // The user sees the toast, and the canvas is left untouched.
                            ok = new Failure(error);
                        }
                        // Only a Failure shows the toast. A finished share shows nothing here.
                        if (Results.failureOf(ok) != null) {
                            activity.showToast("The export didn't finish. Your drawing is still on the canvas. Please try again.");
                        }
                    }
                    return object;
                }
            default:
                {
                    activity.showProDialogIfAllowed();
                    return object;
                }
        }
    }
}
