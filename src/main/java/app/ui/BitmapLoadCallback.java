/*
 * Takes the result of a picture download and, only while the activity is alive and no newer load
 * has started, sets that bitmap as the drawing's reference, warning the user when no bitmap
 * arrived.
 */
package app.ui;

import android.graphics.Bitmap;

import callbacks.BitmapCallback;

import com.briletra.app.MainActivity;

import types.Unit;

public final class BitmapLoadCallback implements BitmapCallback {
    public final MainActivity activity;
    /**
     * Compared with the activity's current loadSerial when the result comes in; only an exact
     * match lets the bitmap through.
     */
    public final int serial;

    public BitmapLoadCallback(MainActivity activity, int serial) {
        this.activity = activity;
        this.serial = serial;
    }

    @Override
    public Object onBitmapLoaded(Object value) {
        Bitmap bitmap = (Bitmap) value;
        MainActivity mainActivity = this.activity;
        if (mainActivity.alive) {
            int latest = mainActivity.loadSerial;
            // Ignore results of loads that have been superseded.
            if (this.serial == latest) {
                // A null bitmap is passed on as well, so a failed latest load replaces the earlier
                // reference before the toast is shown.
                mainActivity.getDrawing().setReference(bitmap);
                if (bitmap == null) {
                    mainActivity.showToast("This picture could not be downloaded.");
                }
            }
        }
        return Unit.INSTANCE;
    }
}
