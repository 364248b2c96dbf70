package app.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.briletra.app.MainActivity;

import core.AssetStore;

import callbacks.BitmapCallback;
import checks.Checks;
import types.Unit;

/**
 * Delivers a loaded bitmap to an ImageView, but only while the activity is alive and the view's
 * tag still equals the tag captured for the request, so a view reused for another item is not
 * overwritten. A bitmap is shown and clicks are disabled. A null result shows the "refresh" asset
 * and installs a RetryClickListener with the same tag and index.
 */
public final class ImageViewUpdater implements BitmapCallback {
    public final MainActivity activity;
    public final String tag;
    public final ImageView view;
    public final int index;

    public ImageViewUpdater(MainActivity mainActivity, ImageView imageView, String str, int i) {
        this.activity = mainActivity;
        this.view = imageView;
        this.tag = str;
        this.index = i;
    }

    @Override
    public final Object onBitmapLoaded(Object obj) {
        Bitmap bitmap = (Bitmap) obj;
        MainActivity mainActivity2 = this.activity;
        if (mainActivity2.alive) {
            ImageView imageView = this.view;
            if (Checks.equal(imageView.getTag(), this.tag)) {
                // Alpha is reset to full opacity before either branch, so both the image and the
                // retry icon show fully.
                imageView.setImageAlpha(255);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setOnClickListener(null);
                    imageView.setClickable(false);
                } else {
                    AssetStore assetStore = mainActivity2.assets;
                    if (assetStore != null) {
                        imageView.setImageBitmap(assetStore.bitmap("refresh"));
                        imageView.setOnClickListener(new RetryClickListener(mainActivity2, imageView, this.tag, this.index));
                    } else {
                        // Reached only when the asset store is unset; Checks.fail reports the
                        // "assets" field and the throw ends the method.
                        Checks.fail("assets");
                        throw null;
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
