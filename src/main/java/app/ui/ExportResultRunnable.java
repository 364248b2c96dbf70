/*
 * Posted with the outcome of an export. While the activity is alive, it runs the onSaved action on
 * success and shows a toast in either case.
 */
package app.ui;

import com.briletra.app.MainActivity;

/**
 * Reports the result of an export, if the activity is still alive.
 */
public final class ExportResultRunnable implements Runnable {
  public final MainActivity activity;

  public final boolean succeeded;

  public final ViewTask onSaved;

  public ExportResultRunnable(MainActivity activity, boolean succeeded, ViewTask onSaved) {
    this.activity = activity;
    this.succeeded = succeeded;
    this.onSaved = onSaved;
  }

  @Override
  public final void run() {
    // Once the activity is gone, nothing runs: neither onSaved nor the toast.
    if (!activity.alive) {
      return;
    }
    String msg;
    if (succeeded) {
      onSaved.perform();
      msg = "Saved to Photos!";
    } else {
      msg = "The export didn't finish. Your drawing is still on the canvas. Please try again.";
    }
    activity.showToast(msg);
  }
}
