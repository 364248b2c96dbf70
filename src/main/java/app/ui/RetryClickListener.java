/*
 * Keeps the view, URL and size of a failed image load and repeats the same loadImageInto call on
 * tap, so the retry fills the original view at the original size.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import com.briletra.app.MainActivity;

/**
 * Loads an image again after its download failed.
 */
public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ImageView view;
    public final String url;
    public final int size;

    public RetryClickListener(MainActivity activity, ImageView view, String url, int size) {
        this.activity = activity;
        this.view = view;
        this.url = url;
        this.size = size;
    }

    @Override
    public void onClick(View clicked) {
        activity.loadImageInto(view, url, size);
    }
}
