package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import app.util.CommonUtils;

import types.Failure;

import text.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * One pooled read-or-download and decode of a cover. The raw bytes are written to the disk cache
 * and the decoded bitmap goes into the memory cache; the result, or null on any failure, is
 * handed back on the main thread.
 */
public final class ArtworkLoadTask implements Runnable {
    public final ArtworkLoader loader;
    public final String source;
    public final String cacheKey;
    public final int maxDimension;

    public ArtworkLoadTask(ArtworkLoader loader, String source, String cacheKey, int maxDimension) {
        this.loader = loader;
        this.source = source;
        this.cacheKey = cacheKey;
        this.maxDimension = maxDimension;
    }

    @Override
    public final void run() {
        Object result;
        try {
            // The source is checked before anything else, so the disk cache is read or written
            // only for sources that pass. A rejection ends in the catch below and is delivered as
            // null.
            ResourceFetcher.validateUri(source);
            File artworkDir = loader.artworkDir;
            // The disk cache file is named by the hex SHA-256 of the source.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(source.getBytes(Charsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte value : hash) {
                builder.append(String.format("%02x", value));
            }
            // The name is 64 hex characters plus ".png", for any source string. It differs from
            // cacheKey, so every requested size of one source shares one disk file.
            File file = new File(artworkDir, builder.toString().concat(".png"));
            // Raw bytes, never a decoded Bitmap, are what the disk cache holds.
            byte[] bytes;
            if (file.isFile()) {
                bytes = CommonUtils.readFileBytes(file);
            } else {
                bytes = ResourceFetcher.fetchResource(source, true);
            }
            // The first pass only reads the header into outWidth/outHeight. No pixels are
            // allocated before the size checks.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            // Reject empty or oversized images before decoding any pixels.
            if (width < 1 || width > 8192 || height < 1 || height > 8192
                    || (long) width * height > 32000000L) {
                // Thrown inside the try, so an oversized image is delivered as null like any other
                // failure.
                throw new IllegalArgumentException("Failed requirement.");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Halve until both edges fit. For example, 3000x2000 with maxDimension 800 goes 1 → 2
            // → 4 (750x500). The size stays a power of two.
            options.inSampleSize = 1;
            while (width / options.inSampleSize > maxDimension
                    || height / options.inSampleSize > maxDimension) {
                options.inSampleSize = options.inSampleSize * 2;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Thrown when the header parsed but the pixels did not decode. Nothing has been
            // written to disk yet.
            if (bitmap == null) {
                throw new IllegalStateException("Invalid image");
            }
            // The shared LOCK makes the exists-check and the write one step, so two tasks never
            // write the same file at once.
            synchronized (ArtworkLoader.LOCK) {
                if (!file.exists()) {
                    // AtomicFile writes a side file and renames it only in finishWrite, so a crash
                    // mid-write leaves no partial cache file.
                    AtomicFile store = new AtomicFile(file);
                    FileOutputStream out = store.startWrite();
                    try {
                        out.write(bytes);
                        store.finishWrite(out);
                    } catch (Exception error) {
                        store.failWrite(out);
                        throw error;
                    }
                }
            }
            // Bytes are stored on disk only after they decoded, and the bitmap is cached only
            // after that.
            loader.bitmapCache.put(cacheKey, bitmap);
            result = bitmap;
        } catch (Throwable error) {
            result = new Failure(error);
        }
        Bitmap bitmap = (Bitmap) (result instanceof Failure ? null : result);
        // Posted on both paths, so each load ends in exactly one delivery; a failure arrives as a
        // null bitmap.
        ResourceFetcher.mainHandler.post(new MultiTask(loader, cacheKey, bitmap, 1));
    }
}
