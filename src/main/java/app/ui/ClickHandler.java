/*
 * Click listener whose tag selects one of three actions on the activity, with its two untyped
 * payloads cast per case. Tag 0 selects an artwork for an album page. Tag 1 toggles whether the
 * reference is included, re-exports the drawing and shows the new bitmap in a preview. Any other
 * tag applies a hex color chosen in a dialog, saves the document and closes the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.briletra.app.MainActivity;

import checks.Checks;

public final class ClickHandler implements View.OnClickListener {
    public final MainActivity activity;
    public final Object holder;
    public final Object view;
    public final int tag;

    public ClickHandler(MainActivity mainActivity, Object first, Object second, int tag) {
        this.tag = tag;
        this.activity = mainActivity;
        this.holder = first;
        this.view = second;
    }

    @Override
    public final void onClick(View view) {
        Object second = this.view;
        Object first = this.holder;
        MainActivity mainActivity = this.activity;
        switch (this.tag) {
            case 0: {
                PictureInfo item = (PictureInfo) first;
                AlbumPage page = (AlbumPage) second;
                mainActivity.selectArtwork(item, page);
                break;
            }
            case 1: {
                ImageView imageView = (ImageView) first;
                ImageView preview = (ImageView) second;
                boolean wasReady = mainActivity.includeReference;
                mainActivity.includeReference = !wasReady;
                // The icon is fully opaque when includeReference turns on and 0.35 when it turns off.
                imageView.setAlpha(!wasReady ? 1.0f : 0.35f);
                // The exported bitmap is kept on the activity as well as shown, so pictureBitmap
                // matches the preview after each toggle.
                Bitmap bitmapExportBitmap = mainActivity.getDrawing().exportBitmap(mainActivity.includeReference);
                mainActivity.pictureBitmap = bitmapExportBitmap;
                preview.setImageBitmap(bitmapExportBitmap);
                break;
            }
            default: {
                String hex = (String) first;
                Dialog dialog = (Dialog) second;
                // Color.parseColor throws IllegalArgumentException for an unparseable string
                // before the document color changes.
                mainActivity.getDocument().color = Color.parseColor(hex);
                mainActivity.getDrawing().refreshEraser();
                DrawingStore drawingStore = mainActivity.storage;
                if (drawingStore == null) {
                    Checks.fail("storage");
                    throw null;
                }
                drawingStore.scheduleSave(mainActivity.getDocument());
                mainActivity.refreshToolStates();
                // Dismissal comes last, so the dialog stays open if any earlier step throws.
                dialog.dismiss();
                break;
            }
        }
    }
}
