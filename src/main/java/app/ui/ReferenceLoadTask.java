package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.briletra.app.MainActivity;

import java.io.File;

import n.ReferenceView;

import types.Failure;

public final class ReferenceLoadTask implements Runnable {
    public final MainActivity activity;
    public final int index;

    public ReferenceLoadTask(MainActivity mainActivity, int i) {
        this.activity = mainActivity;
        this.index = i;
    }

    /**
     * Decodes the document's reference file from files/references in the background and posts it
     * with the index to the main thread. A throw posts null, and decodeFile itself returns null
     * for a missing or unreadable file.
     */
    public final void run() {
        Object obj;
        MainActivity mainActivity = this.activity;
        int i = this.index;
        int i2 = MainActivity.zero;
        try {
            obj = BitmapFactory.decodeFile(new File(mainActivity.getFilesDir(), "references/" + mainActivity.getDocument().caption).getPath());
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        mainActivity.mainHandler.post(new ReferenceView(mainActivity, i, (Bitmap) (obj instanceof Failure ? null : obj), 2));
    }
}
