/*
 * Does two kinds of background file work for MainActivity, picked by type, and posts the outcome
 * to the main handler. Type 0 copies the pending export file to a Uri the user chose. It deletes
 * that file whether or not the copy worked and posts ExportRunnable type 0 with the result. Any
 * other type imports a photo: it decodes the Uri into a bitmap and saves it as a PNG with a random
 * name under files/references. It then posts ActionTask type 5 with either a Pair of that name and
 * the bitmap or a Failure. Below API 28 the decode is done by hand with downsampling and EXIF
 * rotation; from API 28 ImageDecoder is used.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import app.util.CommonUtils;

import com.briletra.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;

import types.Unit;
import types.Failure;
import types.Pair;

public final class ImageLoadTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final Uri uri;

    public ImageLoadTask(MainActivity mainActivity, Uri uri2, int i) {
        this.type = i;
        this.activity = mainActivity;
        this.uri = uri2;
    }

    public final void run() {
        Object obj;
        switch (this.type) {
            case 0:
                Uri uri2 = this.uri;
                final MainActivity mainActivity = this.activity;
                try {
                    // A null stream from the resolver is turned into an IllegalArgumentException,
                    // so it ends as a Failure like any I/O error.
                    OutputStream openOutputStream = mainActivity.getContentResolver().openOutputStream(uri2);
                    try {
                        if (openOutputStream != null) {
                            PendingExportFile pendingExportFile = (PendingExportFile) mainActivity.photoFileHolder.get();
                            // Reads of the export file hold the PendingExportFile's lock, the same
                            // lock taken for the delete below.
                            synchronized (pendingExportFile) {
                                FileInputStream openRead = pendingExportFile.file.openRead();
                                try {
                                    CommonUtils.copyStream(openRead, openOutputStream);
                                } catch (Throwable th) {
                                    CommonUtils.closeSuppressing(openRead, th);
                                    throw th;
                                }
                                openRead.close();
                            }
                        } else {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    } catch (Throwable th3) {
                        CommonUtils.closeSuppressing(openOutputStream, th3);
                        throw th3;
                    }
                    openOutputStream.close();
                    // Unit marks success; any throw from opening, copying or closing becomes a
                    // Failure.
                    obj = Unit.INSTANCE;
                } catch (Throwable th4) {
                    obj = new Failure(th4);
                }
                boolean z = !(obj instanceof Failure);
                PendingExportFile pendingExportFile2 = (PendingExportFile) mainActivity.photoFileHolder.get();
                // The export file is deleted after both success and failure.
                synchronized (pendingExportFile2) {
                    pendingExportFile2.file.delete();
                }
                mainActivity.mainHandler.post(new ExportRunnable(mainActivity, z, 0));
                return;
            default:
                Uri uri3 = this.uri;
                final MainActivity mainActivity2 = this.activity;
                Object obj2;
                try {
                    Bitmap image;
                    // ImageDecoder only exists from API 28, so older versions use BitmapFactory in
                    // three passes over the Uri: bounds, pixels, then EXIF.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass reads only the dimensions, without allocating pixels.
                        options.inJustDecodeBounds = true;
                        InputStream openInputStream = mainActivity2.getContentResolver().openInputStream(uri3);
                        try {
                            BitmapFactory.decodeStream(openInputStream, null, options);
                        } catch (Throwable th6) {
                            CommonUtils.closeSuppressing(openInputStream, th6);
                            throw th6;
                        }
                        CommonUtils.closeSuppressing(openInputStream, null);
                        // A zero or negative size means the stream was not a readable image.
                        if (options.outWidth <= 0 || options.outHeight <= 0) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        options2.inSampleSize = 1;
                        // Doubles inSampleSize until both sides, divided by it, are at most 2048.
                        // A 5000 x 3000 photo tries 1 (5000 is too big), then 2 (2500 is too big),
                        // and stops at 4, decoding about 1250 x 750.
                        while (true) {
                            int i4 = options.outWidth;
                            int i5 = options2.inSampleSize;
                            if (i4 / i5 > 2048 || options.outHeight / i5 > 2048) {
                                options2.inSampleSize = i5 * 2;
                            } else {
                                InputStream openInputStream2 = mainActivity2.getContentResolver().openInputStream(uri3);
                                Bitmap bitmap;
                                try {
                                    bitmap = BitmapFactory.decodeStream(openInputStream2, null, options2);
                                } catch (Throwable th8) {
                                    CommonUtils.closeSuppressing(openInputStream2, th8);
                                    throw th8;
                                }
                                CommonUtils.closeSuppressing(openInputStream2, null);
                                // decodeStream returns null when it cannot decode, which ends the
                                // import as a Failure.
                                if (bitmap != null) {
                                    try {
                                        InputStream openInputStream3 = mainActivity2.getContentResolver().openInputStream(uri3);
                                        int attributeInt;
                                        try {
                                            // Orientation defaults to 1 when the tag is missing,
                                            // and any error reading EXIF also falls back to 1
                                            // below. A bad tag therefore only skips rotation and
                                            // does not fail the import.
                                            attributeInt = new ExifInterface(Objects.requireNonNull(openInputStream3)).getAttributeInt("Orientation", 1);
                                        } catch (Throwable th10) {
                                            CommonUtils.closeSuppressing(openInputStream3, th10);
                                            throw th10;
                                        }
                                        openInputStream3.close();
                                        obj = Integer.valueOf(attributeInt);
                                    } catch (Throwable th12) {
                                        obj = new Failure(th12);
                                    }
                                    if (obj instanceof Failure) {
                                        obj = 1;
                                    }
                                    int intValue = ((Number) obj).intValue();
                                    Matrix matrix = new Matrix();
                                    // Maps EXIF orientation to a transform: 2 mirrors
                                    // horizontally, 3 turns 180 degrees, 6 turns 90, 8 turns -90,
                                    // and 4, 5 and 7 turn and then mirror. 1 and unknown values
                                    // keep the identity matrix.
                                    switch (intValue) {
                                        case 2:
                                            matrix.setScale(-1.0f, 1.0f);
                                            break;
                                        case 3:
                                            matrix.setRotate(180.0f);
                                            break;
                                        case 4:
                                            matrix.setRotate(180.0f);
                                            matrix.postScale(-1.0f, 1.0f);
                                            break;
                                        case 5:
                                            matrix.setRotate(90.0f);
                                            matrix.postScale(-1.0f, 1.0f);
                                            break;
                                        case 6:
                                            matrix.setRotate(90.0f);
                                            break;
                                        case 7:
                                            matrix.setRotate(-90.0f);
                                            matrix.postScale(-1.0f, 1.0f);
                                            break;
                                        case 8:
                                            matrix.setRotate(-90.0f);
                                            break;
                                    }
                                    // Applies the matrix with filtering. A 90-degree turn swaps
                                    // width and height, so a 1250 x 750 decode comes out 750 x
                                    // 1250.
                                    image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    break;
                                } else {
                                    throw new IllegalStateException("Image unreadable");
                                }
                            }
                        }
                    } else {
                        // From API 28 a single ImageDecoder call reads the Uri, with
                        // ImageHeaderListener attached as its header callback.
                        ImageDecoder.Source createSource = ImageDecoder.createSource(mainActivity2.getContentResolver(), uri3);
                        image = ImageDecoder.decodeBitmap(createSource, new ImageHeaderListener());
                    }
                    // A random UUID name keeps each import from overwriting an earlier reference.
                    // This name later becomes the document's photoPath, which is read back from
                    // files/references.
                    String str = UUID.randomUUID() + ".png";
                    File file = new File(mainActivity2.getFilesDir(), "references");
                    // The result of mkdirs is not checked; an existing folder is fine, and a real
                    // failure surfaces at startWrite.
                    file.mkdirs();
                    AtomicFile atomicFile = new AtomicFile(new File(file, str));
                    FileOutputStream startWrite = atomicFile.startWrite();
                    try {
                        // PNG is lossless, so the quality value 100 has no effect; compress
                        // returning false aborts the write.
                        if (image.compress(Bitmap.CompressFormat.PNG, 100, startWrite)) {
                            atomicFile.finishWrite(startWrite);
                        } else {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    } catch (Exception e) {
                        // failWrite discards the partial file before the error is rethrown and
                        // caught as a Failure.
                        atomicFile.failWrite(startWrite);
                        throw e;
                    }
                    obj2 = new Pair(str, image);
                } catch (Throwable th13) {
                    obj2 = new Failure(th13);
                }
                // The ActionTask applies the result on the main thread, and only if the activity
                // is still alive.
                mainActivity2.mainHandler.post(new ActionTask(mainActivity2, obj2, 5));
                return;
        }
    }
}
