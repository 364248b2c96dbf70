package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded covers, budgeted by the bitmaps' pixel allocation.
 */
public final class BitmapCache extends LruCache<String, Bitmap> {

  @Override
  public final int sizeOf(String key, Bitmap value) {
    // Sizes are in bytes, so maxSize is a byte budget, not an entry count.
    return value.getAllocationByteCount();
  }

  public BitmapCache(int maxSize) {
    super(maxSize);
  }
}
