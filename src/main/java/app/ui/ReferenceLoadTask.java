package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briletra.app.MainActivity;

import java.io.File;

import types.Failure;

public final class ReferenceLoadTask implements Runnable {
    public final MainActivity activity;
    public final int serial;

    public ReferenceLoadTask(MainActivity activity, int serial) {
        this.activity = activity;
        this.serial = serial;
    }

    /**
     * Decodes the document's reference file from files/references in the background and posts it
     * with the serial to the main thread. A throw posts null, and decodeFile itself returns null
     * for a missing or unreadable file.
     */
    public final void run() {
        Object obj;
        MainActivity mainActivity = this.activity;
        int serial = this.serial;
        try {
            obj = BitmapFactory.decodeFile(new File(mainActivity.getFilesDir(), "references/" + mainActivity.getDocument().photoPath).getPath());
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        mainActivity.mainHandler.post(new ReferenceView(mainActivity, serial, (Bitmap) (obj instanceof Failure ? null : obj), 2));
    }
}
