package app.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.ImageView;

import com.briletra.app.MainActivity;

import app.util.CommonUtils;
import core.AssetStore;

import callbacks.Action;
import checks.Checks;
import types.Unit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Action whose behavior is chosen by kind. Kind 0 passes the activity's picture bitmap to work on
 * the shared executor. Before Android Q that work is an ActionTask, and from Q on it is a
 * MultiTask given a kind-1 ViewTask. Kind 1 swaps the view to the "check" asset, sets a localized
 * "Saved to Photos!" description and posts an ActionTask for the dialog and view. Any other kind
 * sets the drawing tool to the target string and restyles every button in the map, highlighting
 * the selected one.
 */
public final class ViewTask implements Action {
    public final Object extra;
    public final Object target;
    public final MainActivity activity;
    public final int kind;

    /**
     * Always builds kind 1, the form kind 0 passes along as onSaved.
     */
    public ViewTask(ImageView imageView, MainActivity mainActivity, Dialog dialog) {
        this.kind = 1;
        this.target = imageView;
        this.activity = mainActivity;
        this.extra = dialog;
    }

    public ViewTask(MainActivity mainActivity, Object obj, Object obj2, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.target = obj;
        this.extra = obj2;
    }

    @Override
    public final Object perform() {
        var target = this.target;
        if (kind == 0) {
            ImageView view = (ImageView) target;
            Dialog dialog = (Dialog) extra;
            Bitmap pictureBitmap = activity.pictureBitmap;
            // With no picture bitmap, nothing is queued and the action does nothing.
            if (pictureBitmap != null) {
                ViewTask onSaved = new ViewTask(view, activity, dialog);
                // Only the Q-and-later path passes onSaved along; the older path is given just the
                // activity and bitmap.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    ResourceFetcher.executor.execute(new ActionTask(activity, pictureBitmap, 6));
                } else {
                    ResourceFetcher.executor.execute(new MultiTask(activity, pictureBitmap, onSaved, 2));
                }
            }
        } else if (kind == 1) {
            ImageView view = (ImageView) target;
            Dialog dialog2 = (Dialog) extra;
            AssetStore assetStore = activity.assets;
            if (assetStore != null) {
                view.setImageBitmap(assetStore.bitmap("check"));
                view.setContentDescription(activity.getCopy().localize("Saved to Photos!"));
                // The follow-up task for the dialog and view runs on the main handler 2500 ms
                // later.
                activity.mainHandler.postDelayed(new ActionTask(dialog2, view, 7), 2500);
            } else {
                Checks.fail("assets");
                // Reached only when the asset store is unset; Checks.fail reports "assets" and the
                // throw ends the method.
                throw null;
            }
        } else {
            String selectedTool = (String) target;
            LinkedHashMap buttons = (LinkedHashMap) extra;

            activity.getDrawing().setTool(selectedTool);

            for (Map.Entry entry : (Set<Map.Entry>) buttons.entrySet()) {
                String id = (String) entry.getKey();
                IconButton button = (IconButton) entry.getValue();
                // The selected tool's button gets sand and coral in the two color slots; every
                // other button gets -1, opaque white as a color int, and 0.
                button.setBackground(CommonUtils.buildRoundedBoxWithDefaults(activity,
                        Checks.equal(id, selectedTool) ? ColorPalette.sand : -1,
                        0,
                        Checks.equal(id, selectedTool) ? ColorPalette.coral : 0,
                        2));
            }
        }

        return Unit.INSTANCE;
    }
}
