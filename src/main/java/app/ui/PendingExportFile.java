/*
 * Writes a bitmap as a PNG named pending-export.png in the given directory through an AtomicFile,
 * so a failed write leaves any earlier file in place.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PendingExportFile {
    public final AtomicFile file;

    public PendingExportFile(File directory) {
        this.file = new AtomicFile(new File(directory, "pending-export.png"));
    }

    /**
     * Synchronized so that two saves can't interleave on the file. On any failure, including
     * compress returning false, failWrite drops the partial data before the exception is rethrown.
     */
    public final synchronized void saveBitmap(Bitmap bitmap) throws IOException {
        FileOutputStream stream = this.file.startWrite();
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                throw new IllegalStateException("Check failed.");
            }
            this.file.finishWrite(stream);
        } catch (Exception e2) {
            this.file.failWrite(stream);
            throw e2;
        }
    }
}
