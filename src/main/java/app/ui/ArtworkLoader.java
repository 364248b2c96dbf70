package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.CommonUtils;

import callbacks.BitmapCallback;

import collections.CollectionUtils;

import com.briletra.app.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Artwork loading: a decoded-bitmap memory cache, a disk cache in the app's cache directory and
 * deduplication of concurrent requests for the same key.
 */
public final class ArtworkLoader {
  public static final Object LOCK = new Object();

  public final MainActivity activity;

  public final File artworkDir;

  public final BitmapCache bitmapCache;

  public final LinkedHashMap<String, List<BitmapCallback>> pendingRequests;

  public ArtworkLoader(MainActivity activity) {
    this.activity = activity;
    File dir = new File(activity.getCacheDir(), "artwork");
    dir.mkdirs();
    this.artworkDir = dir;
    // The budget is 32 MiB of bitmap allocation, because BitmapCache sizes entries in bytes.
    this.bitmapCache = new BitmapCache(33554432);
    this.pendingRequests = new LinkedHashMap<>();
  }

  /**
   * Loads the cover for `url` downsampled to at most `maxPixels` on the long edge (clamped to
   * 128..1600). A memory-cache hit, keyed by URL + requested size, is delivered inline; the bundled
   * first-egg art is decoded from the assets on the calling thread and scaled to the requested
   * edge; otherwise exactly one pooled load runs for all concurrent requesters of the same key.
   */
  public final void loadBitmap(String url, int maxPixels, BitmapCallback deliver) {
    try {
      // For example, 50 becomes 128 and 4000 becomes 1600. Out-of-range requests share the clamped
      // cache key.
      int requestedSize = CommonUtils.coerceIntInRange(maxPixels, 128, 1600);
      // The key includes the size, so one URL requested at two sizes is cached and loaded
      // separately.
      String cacheKey = url + "|" + requestedSize;
      Bitmap cached = this.bitmapCache.get(cacheKey);
      if (cached != null) {
        deliver.onBitmapLoaded(cached);
        return;
      }
      // Bundled art skips the disk cache and the pending-request map and is decoded on the calling
      // thread.
      if (url.indexOf("/first-egg/", 0) >= 0) {
        InputStream inputStream = this.activity.getAssets().open("artwork/first-egg.png");
        Bitmap bundled;
        try {
          bundled = BitmapFactory.decodeStream(inputStream);
        } catch (Throwable error) {
          CommonUtils.closeSuppressing(inputStream, error);
          throw error;
        }
        CommonUtils.closeSuppressing(inputStream, null);
        if (bundled.getWidth() > requestedSize || bundled.getHeight() > requestedSize) {
          // For example, 2000x1000 at 800 gives scale 0.4 and 800x400. Smaller art is kept at its
          // own size.
          float scale = ((float) requestedSize) / Math.max(bundled.getWidth(), bundled.getHeight());
          // At least 1 pixel, so a very thin image never scales to a zero edge.
          int targetWidth = Math.max(1, (int) (bundled.getWidth() * scale));
          int targetHeight = Math.max(1, (int) (bundled.getHeight() * scale));
          bundled = Bitmap.createScaledBitmap(bundled, targetWidth, targetHeight, true);
        }
        this.bitmapCache.put(cacheKey, bundled);
        deliver.onBitmapLoaded(bundled);
        return;
      }
      // Checking and registering under one lock means only the first requester for a key schedules
      // a task; the rest just wait in its list.
      synchronized (this.pendingRequests) {
        List<BitmapCallback> waitingDeliveries = this.pendingRequests.get(cacheKey);
        if (waitingDeliveries != null) {
          waitingDeliveries.add(deliver);
          return;
        }
        BitmapCallback[] deliveries = {deliver};
        this.pendingRequests.put(cacheKey, new ArrayList<>(CollectionUtils.listOf(deliveries)));
      }
      // Scheduled outside the lock.
      ResourceFetcher.executor.execute(new ArtworkLoadTask(this, url, cacheKey, requestedSize));
    } catch (Throwable error) {
      // Lets the IOException from opening the asset propagate without a throws clause.
      throw sneakyThrow(error);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
