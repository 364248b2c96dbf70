package app.ui;

import android.app.Dialog;
import android.view.View;

import com.briletra.app.MainActivity;

// One tap on a size preset sets the brush size, saves the document and
// closes the panel.
public final class SizePresetClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final float size;
    public final Dialog panel;

    public SizePresetClickListener(MainActivity activity, float size, Dialog panel) {
        this.activity = activity;
        this.size = size;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        final MainActivity me = activity;
        final Dialog panel = this.panel;
        // The size is set exactly as given, without the per-tool clamp in setTool. The document is
        // saved before the panel closes.
        me.getDocument().brushSize = size;
        me.storage.save(me.getDocument());

        panel.dismiss();
    }
}
