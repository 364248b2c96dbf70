/*
 * Posts the outcome of an image export back to the activity. Mode 0 only shows a success or
 * failure toast. Any other mode either opens the system picker for choosing where to save a PNG,
 * or reports failure. Both paths do nothing once the activity's alive flag is false.
 */
package app.ui;

import android.content.Intent;

import com.briletra.app.MainActivity;

import types.Failure;
import types.Results;
import types.Unit;

// Reports the result of an export on the main thread.
public final class ExportRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean success;

    public ExportRunnable(MainActivity activity, boolean success, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.success = success;
    }

    @Override
    public final void run() {
        // Only mode 0 is told apart; every other value takes the save-dialog path.
        switch (this.mode) {
            case 0: {
                // Result of saving straight to the photo gallery.
                if (!activity.alive) return;
                activity.showToast(
                        success
                                ? "Saved to Photos!"
                                : "The export didn't finish. Your drawing is still on the canvas. Please try again.");
                return;
            }
            default:
                {
                    // The export file is ready: open the system save dialog.
                    // If it cannot be opened, the prepared file is deleted.
                    if (!activity.alive) return;
                    if (success) {
                        Object launched;
                        try {
                            // Request code 102 identifies this reply when the picker returns to
                            // the activity. The suggested title includes the current time in
                            // milliseconds, so repeated exports usually get different names.
                            activity.startActivityForResult(
                                    new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType("image/png")
                                            .putExtra(
                                                    Intent.EXTRA_TITLE,
                                                    "BrileTra-" + System.currentTimeMillis() + ".png"),
                                    102);
                            // The launch outcome is kept as either Unit or a Failure, so
                            // Results.failureOf can tell them apart. Any Throwable from
                            // startActivityForResult, such as no app handling the intent, counts
                            // as failure.
                            launched = Unit.INSTANCE;
                        } catch (Throwable e) {
                            launched = new Failure(e);
                        }
                        if (Results.failureOf(launched) != null) {
                            PendingExportFile store = (PendingExportFile) activity.photoFileHolder.get();
                            // Deletes while holding the lock on the holder's PendingExportFile, so
                            // it cannot overlap other code synchronized on that same object.
                            synchronized (store) {
                                store.file.delete();
                            }
                            activity.showToast("The export didn't finish. Your drawing is still on the canvas. Please try again.");
                        }
                    } else {
                        activity.showToast("The export didn't finish. Your drawing is still on the canvas. Please try again.");
                    }
                    return;
                }
        }
    }
}
