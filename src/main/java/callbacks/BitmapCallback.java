/*
 * A callback that receives the result of an image load as a plain Object.
 */
package callbacks;

/**
 * Receives a loaded value, a Bitmap or null when the load failed.
 */
public interface BitmapCallback {
    Object onBitmapLoaded(Object value);
}
