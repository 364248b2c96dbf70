/*
 * Keeps a frame square whenever the watched view is laid out. Its side is the smaller of the
 * view's width and 65% of its height, and at least 1.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class SquareLayoutListener implements View.OnLayoutChangeListener {
    public final FrameLayout frame;

    public SquareLayoutListener(FrameLayout frameLayout) {
        this.frame = frameLayout;
    }

    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // A 1080 x 1920 view gives min(1080, 1248) = 1080.
        int size = Math.max(1, Math.min(view.getWidth(), (int) (((float) view.getHeight()) * 0.65f)));
        FrameLayout frameLayout = this.frame;
        // The params are set only when the size changes, because setLayoutParams requests a new
        // layout; skipping equal sizes avoids needless layout passes.
        if (frameLayout.getLayoutParams().width != size || frameLayout.getLayoutParams().height != size) {
            ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
            // The frame's parent must be a LinearLayout, because its params are cast to
            // LinearLayout.LayoutParams.
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) layoutParams;
            layoutParams2.width = size;
            layoutParams2.height = size;
            frameLayout.setLayoutParams(layoutParams2);
        }
    }
}
