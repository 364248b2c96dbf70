/*
 * Hands a decoded photo reference to BitmapLoadCallback, together with the activity and serial, so
 * it takes the same path as a downloaded reference.
 */
package app.ui;

import android.graphics.Bitmap;

import com.briletra.app.MainActivity;

/**
 * Applies a decoded photo reference on the main thread, as a downloaded reference is applied.
 */
public final class ReferenceView implements Runnable {
    public final MainActivity activity;
    public final int serial;
    public final Bitmap bitmap;
    public final int kind;

    public ReferenceView(MainActivity activity, int serial, Bitmap bitmap, int kind) {
        this.activity = activity;
        this.serial = serial;
        this.bitmap = bitmap;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Each run makes a new callback from the stored activity and serial.
        new BitmapLoadCallback(activity, serial).onBitmapLoaded(bitmap);
    }
}
