/*
 * Builds a button around a bitmap loaded from the asset store. It attaches a click listener that
 * runs the action only while the button is enabled, and a touch listener that shrinks the button
 * while pressed.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.CommonUtils;
import com.briletra.app.MainActivity;
import core.AssetStore;

import callbacks.Action;

// Tappable picture button for child controls. The picture is scaled to fit,
// keeping its aspect ratio.
public final class IconButton extends FrameLayout {
    public final ImageView icon;

    public ImageView getImage() {
        return icon;
    }

    public IconButton(
        MainActivity context, 
        AssetStore assets, 
        String asset, 
        String description, 
        int sizeDp, 
        boolean filled, 
        Action click
    ) {
        super(context);
        icon = new ImageView(context);

        setContentDescription(description);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setClickable(true);
        setFocusable(true);
        // A 48 dp minimum keeps the touch target usable even when sizeDp is small.
        setMinimumWidth(CommonUtils.dpToPx(context, 48));
        setMinimumHeight(CommonUtils.dpToPx(context, 48));
        if (filled) {
            // The rounded background is added only for filled buttons; otherwise the icon sits on
            // no background.
            setBackground(CommonUtils.buildRoundedBoxWithDefaults(context, 0, 0, 0, 7));
        }

        final Bitmap bitmap = assets.bitmap(asset);
        icon.setImageBitmap(bitmap);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is sizeDp minus 12 dp on each side. For example, sizeDp 44 gives a 32 dp
        // square image centered in the frame.
        addView(
                icon,
                new LayoutParams(
                        CommonUtils.dpToPx(context, sizeDp - 12), CommonUtils.dpToPx(context, sizeDp - 12), Gravity.CENTER));
        // The touch listener returns false, so the click listener still receives the tap.
        setOnClickListener(new EnabledClickListener(this, click));
        setOnTouchListener(new PressScaleListener(this));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled buttons fade to 28 percent opacity, and EnabledClickListener ignores their
        // taps.
        setAlpha(enabled ? 1f : 0.28f);
    }
}
