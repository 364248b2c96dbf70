/*
 * Runs numbered commands for the main activity. Each MenuAction pairs the activity with an integer
 * id, and perform() switches on that id. Depending on the id it changes screens, launches the
 * camera or the document picker, or moves strokes between the drawing's undo and redo lists. Other
 * ids fill dialogs: the clear confirmation, the tool and colour picker, the brush width presets,
 * the export panel and the settings. Several dialogs create further MenuAction objects for their
 * buttons, so ids chain: the export share button runs 24, the settings Pro button runs 26 and
 * three About entries run 27 to 29. Branches read and write activity fields such as screen,
 * dialogStack, includeReference and pictureBitmap directly.
 */
package app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.briletra.app.MainActivity;
import core.AssetStore;
import app.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import callbacks.Action;
import checks.Checks;
import collections.CollectionUtils;
import collections.EmptyItems;
import collections.IndexedItems;
import collections.IndexedValue;
import ranges.IntRange;
import ranges.IntRangeIterator;
import types.Failure;
import types.Pair;
import types.Results;
import types.Unit;

/**
 * Implements Action so one command object can be handed to a button or a list entry and run later;
 * its id and activity are fixed at construction and never change.
 */
public final class MenuAction implements Action {
    /**
     * Chooses the branch in perform(). Ids 0 through 28 have their own cases, and every other
     * value falls to the default branch.
     */
    public final int actionId;

    /**
     * The activity that every branch reads or changes; perform() never checks it for null.
     */
    public final MainActivity activity;

    public MenuAction(MainActivity mainActivity, int actionId) {
        this.actionId = actionId;
        this.activity = mainActivity;
    }

    /**
     * Every branch returns Unit.INSTANCE except ids 7 and 8, which return a SharedPreferences and
     * a PendingExportFile. Launch errors in ids 2 and 3 are caught and shown as toasts. A bad
     * palette lookup in id 19 is rethrown unchecked, and a missing storage or billing object in
     * ids 22 and 23 stops the branch.
     */
    @Override
    public final Object perform() {
        Unit unit = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (this.actionId) {
            case 0:
                // screen is set before showCurrentScreen runs; cases 5 and 6 compare this same
                // field against "library" and "book" to decide what to rebuild.
                mainActivity.screen = "canvas";
                mainActivity.showCurrentScreen();
                return unit;
            case 1:
                mainActivity.getContent().startRefresh();
                return unit;
            case 2: {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // resolveActivity returns null when no installed app handles the capture action;
                // in that case no folder, file URI or pending preference is created.
                if (intent.resolveActivity(mainActivity.getPackageManager()) == null) {
                    mainActivity.showToast("This device has no available camera. You can choose a picture from Photos.");
                    return unit;
                }
                // The capture target sits in an "outgoing" folder under the cache directory; the
                // mkdirs result is ignored, so a folder that already exists is fine.
                File directory = new File(mainActivity.getCacheDir(), "outgoing");
                directory.mkdirs();
                // A random UUID makes each capture path distinct, for example camera-<uuid>.jpg,
                // so an earlier pending photo is never overwritten. The authority string must
                // match the FileProvider declared for the app, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(mainActivity, "com.briletra.app.fileprovider", new File(directory, "camera-" + UUID.randomUUID() + ".jpg"));
                // The content URI is written under camera.pending before the camera launches, so
                // it is still stored after this method returns, even if the activity is recreated
                // while the camera app is in front.
                mainActivity.getSharedPrefs().edit().putString("camera.pending", uri.toString()).apply();
                // 3 = read and write URI permission for the camera app
                intent.putExtra("output", uri).addFlags(3);
                // Putting the URI in ClipData as well lets the read and write grants from the
                // flags reach the app that handles the intent.
                intent.setClipData(ClipData.newRawUri("Camera", uri));
                Object result;
                // Any throwable from the launch is wrapped in a Failure instead of leaving
                // perform(), and the check below turns it into a message.
                try {
                    mainActivity.startActivityForResult(intent, 101);
                    result = unit;
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                // When the launch fails, the pending key is removed so no stored URI is left for a
                // capture that never started.
                if (Results.failureOf(result) != null) {
                    mainActivity.getSharedPrefs().edit().remove("camera.pending").apply();
                    mainActivity.showToast("The photo could not be used. Please take another photo or choose one from Photos.");
                }
                return unit;
            }
            case 3: {
                Object result;
                try {
                    mainActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT")
                            .addCategory("android.intent.category.OPENABLE").setType("image/*"), 100);
                    result = unit;
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                if (Results.failureOf(result) != null) {
                    mainActivity.showToast("The photo could not be used. Please take another photo or choose one from Photos.");
                }
                return unit;
            }
            case 4:
                mainActivity.getContent().startRefresh();
                return unit;
            case 5:
                // Returns at once if this runs after the activity is destroyed, so no views are
                // rebuilt on it.
                if (mainActivity.isDestroyed()) {
                    return unit;
                }
                // normalizeSelection runs before the screen is rebuilt. Case 6 repeats the same
                // rebuild without this call.
                mainActivity.normalizeSelection();
                if (Checks.equal(mainActivity.screen, "library")) {
                    mainActivity.showLibrary(true);
                } else if (Checks.equal(mainActivity.screen, "book")) {
                    mainActivity.showBook();
                }
                // loadCurrentPicture runs for every screen value, including screens other than
                // library and book.
                mainActivity.loadCurrentPicture();
                return unit;
            case 6: {
                if (mainActivity.isDestroyed()) {
                    return unit;
                }
                if (Checks.equal(mainActivity.screen, "library")) {
                    mainActivity.showLibrary(true);
                } else if (Checks.equal(mainActivity.screen, "book")) {
                    mainActivity.showBook();
                }
                mainActivity.loadCurrentPicture();
                // Searches dialogStack in order and keeps the first entry whose key is "pro". Each
                // entry is a Pair whose second value is used as a Dialog.
                Object proEntry = null;
                ArrayList dialogStack = mainActivity.dialogStack;
                int size = dialogStack.size();
                int i = 0;
                while (i < size) {
                    Object next = dialogStack.get(i);
                    i++;
                    if (((Pair) next).first.equals("pro")) {
                        proEntry = next;
                        break;
                    }
                }
                Pair pair = (Pair) proEntry;
                // If no "pro" dialog is open, nothing more happens; otherwise that dialog is
                // passed to fillProDialog.
                if (pair != null) {
                    mainActivity.fillProDialog((Dialog) pair.second);
                }
                return unit;
            }
            case 7:
                // Returns the preferences named "workspace" in mode 0 (MODE_PRIVATE) instead of
                // Unit, so a caller using this id must expect a SharedPreferences object.
                return mainActivity.getSharedPreferences("workspace", 0);
            case 8:
                // requireNonNull makes a null files directory fail here, rather than inside
                // PendingExportFile.
                return new PendingExportFile(Objects.requireNonNull(mainActivity.getFilesDir()));
            case 9:
                mainActivity.leaveBook();
                return unit;
            case 10:
                mainActivity.getContent().startRefresh();
                return unit;
            case 11:
                // Wraps a GrownUpAction with id 5 in requireGate. Ids 24, 26, 27, 28 and the
                // default branch do the same with GrownUpAction ids 12, 10, 9, 7 and 8.
                mainActivity.requireGate(new GrownUpAction(mainActivity, 5));
                return unit;
            case 12:
                // The argument is the step direction: -1 for case 12 and 1 for case 13.
                mainActivity.turnPage(-1);
                return unit;
            case 13:
                mainActivity.turnPage(1);
                return unit;
            case 14: {
                DrawingView drawing = mainActivity.getDrawing();
                DrawingState drawingState = drawing.doc;
                // Switches layer between "background" and "corner"; any value other than
                // "background" becomes "background".
                drawingState.layer = Checks.equal(drawingState.layer, "background") ? "corner" : "background";
                // The corner position (16, 70) and side length (130) are reset to the same fixed
                // values on every toggle, in both directions.
                drawingState.cornerX = 16.0f;
                drawingState.cornerY = 70.0f;
                drawingState.cornerSide = 130.0f;
                // invalidate schedules a redraw. The changed callback, when set, runs only after
                // the state has been updated.
                drawing.invalidate();
                Action action = drawing.changed;
                if (action != null) {
                    action.perform();
                }
                return unit;
            }
            case 15: {
                // Undo: move the last stroke to the redo list.
                DrawingView drawing = mainActivity.getDrawing();
                DrawingState drawingState = drawing.doc;
                // With no strokes, undo does nothing and the changed callback is not run.
                if (!drawingState.strokes.isEmpty()) {
                    // Undone strokes are kept in redoStrokes, with the most recent last, so redo can
                    // take them back in reverse order.
                    ArrayList shapes = drawingState.redoStrokes;
                    ArrayList strokes = drawingState.strokes;
                    // remove(size - 1) takes the newest stroke. For example, strokes [a, b, c]
                    // becomes [a, b], and c is appended to redoStrokes.
                    shapes.add(strokes.remove(strokes.size() - 1));
                    // The layer is rebuilt only after the list has shrunk, so the rebuild sees the
                    // shortened list. Redo below instead draws just the restored stroke on the
                    // existing canvas.
                    drawing.rebuildStrokeLayer();
                    Action action = drawing.changed;
                    if (action != null) {
                        action.perform();
                    }
                }
                return unit;
            }
            case 16: {
                // Redo: bring the last undone stroke back and draw it.
                DrawingView drawing = mainActivity.getDrawing();
                DrawingState drawingState = drawing.doc;
                if (!drawingState.redoStrokes.isEmpty()) {
                    ArrayList shapes = drawingState.redoStrokes;
                    InkStroke inkStroke = (InkStroke) shapes.remove(shapes.size() - 1);
                    // The restored stroke goes back at the end of strokes, so undo followed by
                    // redo returns the list to its earlier order.
                    drawingState.strokes.add(inkStroke);
                    Canvas canvas = drawing.strokeCanvas;
                    // When strokeCanvas is null the stroke is still added back to the list; only
                    // the drawing onto the canvas is skipped.
                    if (canvas != null) {
                        BrushRenderer.drawStroke(canvas, inkStroke);
                    }
                    drawing.invalidate();
                    Action action = drawing.changed;
                    if (action != null) {
                        action.perform();
                    }
                }
                return unit;
            }
            case 17: {
                // showDialog returns a Pair of the Dialog and the LinearLayout to fill. The clear,
                // tools and size dialogs pass false as the second argument; the export and
                // settings dialogs pass true.
                Pair dialogPair = mainActivity.showDialog("clear", false);
                Dialog dialog = (Dialog) dialogPair.first;
                LinearLayout linearLayout = (LinearLayout) dialogPair.second;
                ImageView imageView = new ImageView(mainActivity);
                // The preview is exported with false, the same value the export dialog passes for
                // its first preview.
                imageView.setImageBitmap(mainActivity.getDrawing().exportBitmap(false));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                linearLayout.addView(imageView, MainActivity.linearParams(mainActivity, 0, 160, 3));
                // The dialog is handed to the MainTask with id 2 that the confirm button runs.
                IconButton confirmButton = mainActivity.createNavButton("clear", "Clear this drawing", 100, false, "canvas.confirmClear", new MainTask(mainActivity, dialog, 2));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(mainActivity, 110), CommonUtils.dpToPx(mainActivity, 110));
                // Gravity value 1 is CENTER_HORIZONTAL, so the 110 dp square button is centred in
                // the dialog column.
                layoutParams.gravity = 1;
                linearLayout.addView(confirmButton, layoutParams);
                return unit;
            }
            case 18:
                mainActivity.leaveBook();
                return unit;
            case 19: {
                mainActivity.getDrawing().refreshEraser();
                mainActivity.getDrawing().refreshEraser();
                Pair dialogPair = mainActivity.showDialog("tools", false);
                Dialog dialog = (Dialog) dialogPair.first;
                LinearLayout linearLayout = (LinearLayout) dialogPair.second;
                LinearLayout toolRow = mainActivity.createColumn(false);
                // Gravity value 17 is CENTER, which centres the tool buttons in the row.
                toolRow.setGravity(17);
                // Maps each tool name to its button in insertion order. Every tool's ViewTask gets
                // this same map, and the loop fills it completely before any button can be
                // clicked.
                LinkedHashMap toolButtons = new LinkedHashMap();
                // The order of this list sets the left-to-right order of the four tool buttons.
                for (Pair tool : (List<Pair>) CollectionUtils.listOf(new Pair[]{new Pair("crayon", "Crayon"), new Pair("pencil", "Pencil"), new Pair("watercolor", "Watercolor"), new Pair("pen", "Pen")})) {
                    String name = (String) tool.first;
                    String label = (String) tool.second;
                    // The first argument is "brush" for watercolor and the tool name otherwise;
                    // the tag is "brush." followed by the tool name.
                    IconButton toolButton = mainActivity.createNavButton(name.equals("watercolor") ? "brush" : name, label, 58, true, "brush.".concat(name), new ViewTask(mainActivity, name, toolButtons, 2));
                    // Only the button for the document's current brush gets the sand background;
                    // the others get -1, opaque white as an ARGB int.
                    toolButton.setBackground(CommonUtils.buildRoundedBoxWithDefaults(mainActivity, Checks.equal(mainActivity.getDocument().brush, name) ? ColorPalette.sand : -1, 0, 0, 6));
                    // Zero width with weight 1 splits the row equally among the four tools, with 4
                    // dp side margins each.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, CommonUtils.dpToPx(mainActivity, 64), 1.0f);
                    layoutParams.setMargins(CommonUtils.dpToPx(mainActivity, 4), 0, CommonUtils.dpToPx(mainActivity, 4), 0);
                    toolRow.addView(toolButton, layoutParams);
                    toolButtons.put(name, toolButton);
                }
                linearLayout.addView(toolRow, MainActivity.linearParams(mainActivity, 0, 72, 3));
                ScrollView scrollView = new ScrollView(mainActivity);
                LinearLayout colorColumn = mainActivity.createColumn(true);
                scrollView.addView(colorColumn);
                FrameLayout frameLayout = new FrameLayout(mainActivity);
                View customColorView = new View(mainActivity);
                customColorView.setTag("tools.customColor");
                customColorView.setContentDescription(mainActivity.getCopy().localize("Custom color"));
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-65536, -256, -16711936, -16711681, -16776961, -65281});
                // Shape value 1 is GradientDrawable.OVAL, so the custom colour gradient is drawn
                // as a circle.
                gradientDrawable.setShape(1);
                customColorView.setBackground(gradientDrawable);
                customColorView.setOnClickListener(new ToolbarClickListener(2, mainActivity));
                customColorView.setFocusable(true);
                frameLayout.addView(customColorView, MainActivity.frameParams(mainActivity, customColorView, 44, 44, 21, 0, 0, 10, 0, 176));
                colorColumn.addView(frameLayout, MainActivity.linearParams(mainActivity, 0, 60, 3));
                // One column per 66 dp of screen width, clamped to 3..8. For example, 400 dp gives
                // 400 / 66 = 6 columns, and 150 dp gives 2, which is raised to 3.
                int columns = CommonUtils.coerceIntInRange(mainActivity.getResources().getConfiguration().screenWidthDp / 66, 3, 8);
                List palette;
                try {
                    // The palette strings come from config → theme → brush → palette. A missing
                    // key or a wrong type throws JSONException, which is rethrown unchecked so
                    // perform() needs no throws clause.
                    palette = CommonUtils.parseStringList(mainActivity.getContent().content.config.getJSONObject("theme").getJSONObject("brush").getJSONArray("palette"));
                } catch (JSONException exception) {
                    throw sneakyThrow(exception);
                }
                // The LinkedHashSet drops duplicate colour strings and keeps first-seen order, so
                // ["#f00", "#0f0", "#f00"] becomes ["#f00", "#0f0"].
                List colors = CollectionUtils.toList(new LinkedHashSet(palette));
                List shownColors;
                // At most the first 32 distinct palette colors are shown.
                if (32 < colors.size()) {
                    ArrayList firstColors = new ArrayList(32);
                    int count = 0;
                    Iterator colorIterator = colors.iterator();
                    while (colorIterator.hasNext()) {
                        firstColors.add(colorIterator.next());
                        count++;
                        if (count == 32) {
                            break;
                        }
                    }
                    int takenCount = firstColors.size();
                    if (takenCount == 0) {
                        shownColors = EmptyItems.INSTANCE;
                    } else if (takenCount != 1) {
                        shownColors = firstColors;
                    } else {
                        shownColors = Collections.singletonList(firstColors.get(0));
                    }
                } else {
                    shownColors = CollectionUtils.toList(colors);
                }
                // Splits the shown colours into rows of at most columns entries. For example, 20
                // colours with 6 columns give rows of 6, 6, 6 and 2.
                Iterator rowIterator = CollectionUtils.chunked(shownColors, columns).iterator();
                while (rowIterator.hasNext()) {
                    List row = (List) rowIterator.next();
                    LinearLayout rowLayout = mainActivity.createColumn(false);
                    Iterator cellIterator = row.iterator();
                    int index = 0;
                    while (cellIterator.hasNext()) {
                        String color = (String) cellIterator.next();
                        if (index < 0) {
                            throw new ArithmeticException("Index overflow has happened.");
                        }
                        index++;
                        FrameLayout cell = new FrameLayout(mainActivity);
                        View swatch = new View(mainActivity);
                        swatch.setTag("color." + color);
                        swatch.setContentDescription(color);
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, which stops the dialog being built. The swatch equal to the
                        // document's current colour gets the coral border; every other swatch gets
                        // the fixed grey value.
                        swatch.setBackground(CommonUtils.buildRoundedBox(mainActivity, Color.parseColor(color), 100, mainActivity.getDocument().color == Color.parseColor(color) ? ColorPalette.coral : -3355444));
                        // The click handler receives both the colour string and the dialog.
                        swatch.setOnClickListener(new ClickHandler(mainActivity, color, dialog, 2));
                        swatch.setFocusable(true);
                        cell.addView(swatch, MainActivity.frameParams(mainActivity, swatch, 44, 44, 17, 0, 0, 0, 0, 240));
                        rowLayout.addView(cell, new LinearLayout.LayoutParams(0, CommonUtils.dpToPx(mainActivity, 62), 1.0f));
                    }
                    // Pad the last row with empty cells so swatches keep their width.
                    int emptyCells = columns - row.size();
                    for (int i = 0; i < emptyCells; i++) {
                        rowLayout.addView(new View(mainActivity), new LinearLayout.LayoutParams(0, CommonUtils.dpToPx(mainActivity, 62), 1.0f));
                    }
                    colorColumn.addView(rowLayout, MainActivity.linearParams(mainActivity, 0, 62, 3));
                }
                // The scroll area's height is the screen height minus 220 dp, capped at 360. For
                // example, a 500 dp tall screen gives 280.
                linearLayout.addView(scrollView, MainActivity.linearParams(mainActivity, 0, Math.min(360, mainActivity.getResources().getConfiguration().screenHeightDp - 220), 3));
                return unit;
            }
            case 20: {
                Pair dialogPair = mainActivity.showDialog("size", false);
                Dialog dialog = (Dialog) dialogPair.first;
                LinearLayout linearLayout = (LinearLayout) dialogPair.second;
                String brush = mainActivity.getDocument().brush;
                // Crayon and eraser range from 18 to 54, watercolor from 2 to 35, and every other
                // brush from 2 to 12.
                float minWidth = CollectionUtils.listOf(new String[]{"crayon", "eraser"}).contains(brush) ? 18.0f : 2.0f;
                float maxWidth = CollectionUtils.listOf(new String[]{"crayon", "eraser"}).contains(brush) ? 54.0f : brush.equals("watercolor") ? 35.0f : 12.0f;
                // Eight width presets spread evenly between the brush's minimum and maximum.
                IntRange steps = new IntRange(0, 7, 1);
                ArrayList widths = new ArrayList(CollectionUtils.sizeHint(steps));
                IntRangeIterator stepIterator = (IntRangeIterator) steps.iterator();
                while (stepIterator.hasNext) {
                    // Preset i is min + (max - min) * i / 7, so i = 0 gives the minimum and i = 7
                    // the maximum. For a pen, i = 3 gives 2 + 10 * 3 / 7 ≈ 6.29.
                    widths.add(Float.valueOf((maxWidth - minWidth) * stepIterator.nextInt() / 7 + minWidth));
                }
                // Find the preset closest to the current brush width.
                IntRangeIterator indexIterator = (IntRangeIterator) new IntRange(0, widths.size() - 1, 1).iterator();
                Object closest;
                if (!indexIterator.hasNext) {
                    closest = null;
                } else {
                    closest = indexIterator.next();
                    if (indexIterator.hasNext) {
                        float closestDistance = Math.abs(((Number) widths.get(((Number) closest).intValue())).floatValue() - mainActivity.getDocument().brushSize);
                        do {
                            Object next = indexIterator.next();
                            float distance = Math.abs(((Number) widths.get(((Number) next).intValue())).floatValue() - mainActivity.getDocument().brushSize);
                            if (Float.compare(closestDistance, distance) > 0) {
                                closest = next;
                                closestDistance = distance;
                            }
                        } while (indexIterator.hasNext);
                    }
                }
                Integer selected = (Integer) closest;
                // Rows of four presets, each read as an IndexedValue that carries the preset index
                // and its width. The eight presets fill two rows.
                Iterator rowIterator = CollectionUtils.chunked(new IndexedItems(new ActionCallback(2, widths)), 4).iterator();
                while (rowIterator.hasNext()) {
                    List row = (List) rowIterator.next();
                    LinearLayout rowLayout = mainActivity.createColumn(false);
                    for (IndexedValue indexedWidth : (List<IndexedValue>) row) {
                        int index = indexedWidth.index;
                        float width = ((Number) indexedWidth.value).floatValue();
                        FrameLayout frameLayout = new FrameLayout(mainActivity);
                        frameLayout.setTag("size." + index);
                        // The description uses the 1-based index, for example "Brush width 3 / 8"
                        // for index 2.
                        frameLayout.setContentDescription(mainActivity.getCopy().localize("Brush width") + " " + (index + 1) + " / 8");
                        // Only the preset picked above gets the sand fill and the coral border;
                        // the rest get white with border value 0.
                        frameLayout.setBackground(CommonUtils.buildRoundedBox(mainActivity, (selected == null || index != selected.intValue()) ? -1 : ColorPalette.sand, 20, (selected == null || index != selected.intValue()) ? 0 : ColorPalette.coral));
                        // The listener receives the preset's width value, not its index, along
                        // with the dialog to act on.
                        frameLayout.setOnClickListener(new SizePresetClickListener(mainActivity, width, dialog));
                        frameLayout.setFocusable(true);
                        View dot = new View(mainActivity);
                        dot.setBackground(CommonUtils.buildRoundedBoxWithDefaults(mainActivity, mainActivity.getDocument().color, 100, 0, 4));
                        String currentBrush = mainActivity.getDocument().brush;
                        // The dot size depends only on the index, not on the width: 7 + 5 per step
                        // (7, 12, … 42), divided by 3 for crayon. For example, index 2 gives 17,
                        // and for crayon 17 / 3 ≈ 5.67, which rounds to 6.
                        float dotSize = (index * 5.0f + 7.0f) / (currentBrush.equals("crayon") ? 3.0f : 1.0f);
                        if (Float.isNaN(dotSize)) {
                            throw new IllegalArgumentException("Cannot round NaN value.");
                        }
                        int roundedSize = Math.round(dotSize);
                        // The rounded size is held at a minimum of 1.
                        if (roundedSize < 1) {
                            roundedSize = 1;
                        }
                        frameLayout.addView(dot, MainActivity.frameParams(mainActivity, dot, roundedSize, roundedSize, 17, 0, 0, 0, 0, 240));
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, CommonUtils.dpToPx(mainActivity, 72), 1.0f);
                        layoutParams.setMargins(CommonUtils.dpToPx(mainActivity, 4), CommonUtils.dpToPx(mainActivity, 8), CommonUtils.dpToPx(mainActivity, 4), CommonUtils.dpToPx(mainActivity, 8));
                        rowLayout.addView(frameLayout, layoutParams);
                    }
                    linearLayout.addView(rowLayout, MainActivity.linearParams(mainActivity, 0, 90, 3));
                }
                return unit;
            }
            case 21:
                // If the brush is already the eraser, switches back to the document's tool value;
                // otherwise switches to the eraser.
                mainActivity.getDrawing().setTool(Checks.equal(mainActivity.getDocument().brush, "eraser") ? mainActivity.getDocument().tool : "eraser");
                return unit;
            case 22: {
                // If storage is unset, Checks.fail is called and throw null ends the branch, so
                // save is reached only with a non-null store.
                DrawingStore drawingStore = mainActivity.storage;
                if (drawingStore == null) {
                    Checks.fail("storage");
                    throw null;
                }
                // The document is saved before the export dialog and its preview bitmap are built.
                drawingStore.save(mainActivity.getDocument());
                // includeReference is cleared before the bitmap is exported, and that cleared value
                // is what exportBitmap receives for the first preview.
                mainActivity.includeReference = false;
                Pair dialogPair = mainActivity.showDialog("export", true);
                Dialog dialog = (Dialog) dialogPair.first;
                LinearLayout linearLayout = (LinearLayout) dialogPair.second;
                ImageView statusView = new ImageView(mainActivity);
                statusView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                linearLayout.addView(statusView, MainActivity.linearParams(mainActivity, 0, 80, 3));
                ImageView previewView = new ImageView(mainActivity);
                previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                previewView.setTag("export.preview");
                previewView.setBackground(CommonUtils.buildRoundedBoxWithDefaults(mainActivity, 0, 0, 0, 7));
                linearLayout.addView(previewView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                // The exported bitmap is kept in pictureBitmap on the activity and also shown in
                // the preview view.
                mainActivity.pictureBitmap = mainActivity.getDrawing().exportBitmap(mainActivity.includeReference);
                previewView.setImageBitmap(mainActivity.pictureBitmap);
                LinearLayout buttonRow = mainActivity.createColumn(false);
                buttonRow.setGravity(17);
                buttonRow.setPadding(0, CommonUtils.dpToPx(mainActivity, 18), 0, CommonUtils.dpToPx(mainActivity, 10));
                ImageView referenceView = new ImageView(mainActivity);
                referenceView.setImageBitmap(mainActivity.getDrawing().getReference());
                referenceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The reference toggle is shown dimmed at 0.35 alpha. Its ClickHandler with id 1
                // receives both the toggle and the preview view.
                referenceView.setAlpha(0.35f);
                referenceView.setContentDescription(mainActivity.getCopy().localize("Include the reference picture"));
                referenceView.setTag("export.includeReference");
                referenceView.setOnClickListener(new ClickHandler(mainActivity, referenceView, previewView, 1));
                buttonRow.addView(referenceView, MainActivity.linearParams(mainActivity, 56, 0, 5));
                // The save button's ViewTask with id 0 receives the status image view and the
                // dialog.
                buttonRow.addView(mainActivity.createNavButton("save", "Save to Photos", 68, false, "export.save", new ViewTask(mainActivity, statusView, dialog, 0)), MainActivity.linearParams(mainActivity, 76, 76, 1));
                // Sharing runs a new MenuAction with id 24, which goes through requireGate before
                // anything else.
                buttonRow.addView(mainActivity.createNavButton("share", "Share this drawing", 68, false, "export.share", new MenuAction(mainActivity, 24)), MainActivity.linearParams(mainActivity, 76, 76, 1));
                linearLayout.addView(buttonRow, MainActivity.linearParams(mainActivity, 0, 112, 3));
                return unit;
            }
            case 23: {
                LinearLayout linearLayout = (LinearLayout) mainActivity.showDialog("settings", true).second;
                ScrollView scrollView = new ScrollView(mainActivity);
                LinearLayout settingsColumn = mainActivity.createColumn(true);
                scrollView.addView(settingsColumn);
                linearLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                settingsColumn.addView(mainActivity.createLabel(mainActivity.getCopy().localize("Settings"), 25.0f, true), MainActivity.linearParams(mainActivity, 0, 64, 3));
                MainActivity.addSectionHeader(settingsColumn, mainActivity, "Toolbar position");
                LinearLayout dockRow = mainActivity.createColumn(false);
                LinkedHashMap dockButtons = new LinkedHashMap();
                for (Pair option : (List<Pair>) CollectionUtils.listOf(new Pair[]{new Pair(Boolean.FALSE, "Left"), new Pair(Boolean.TRUE, "Right")})) {
                    Boolean right = (Boolean) option.first;
                    boolean isRight = right.booleanValue();
                    String label = (String) option.second;
                    View dockButton = mainActivity.createButton(mainActivity.getCopy().localize(label), new DockPreferenceTask(mainActivity, isRight, dockButtons));
                    dockButton.setTag(isRight ? "settings.dock.right" : "settings.dock.left");
                    dockButtons.put(right, dockButton);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, CommonUtils.dpToPx(mainActivity, 56), 1.0f);
                    layoutParams.setMargins(CommonUtils.dpToPx(mainActivity, 2), 0, CommonUtils.dpToPx(mainActivity, 2), 0);
                    dockRow.addView(dockButton, layoutParams);
                }
                MainActivity.updateDockSelection(mainActivity, dockButtons);
                settingsColumn.addView(dockRow);
                MainActivity.addSectionHeader(settingsColumn, mainActivity, "Reference opacity");
                SeekBar seekBar = new SeekBar(mainActivity);
                seekBar.setMax(95);
                // Progress is the opacity percent minus 5, so the range 0..95 corresponds to
                // 5%..100%. For example, opacity 0.4 gives 40 - 5 = 35; the cast truncates any
                // fraction.
                seekBar.setProgress(((int) (mainActivity.getDocument().opacity * 100)) - 5);
                seekBar.setContentDescription(mainActivity.getCopy().localize("Reference opacity"));
                seekBar.setTag("settings.opacity");
                seekBar.setOnSeekBarChangeListener(new OpacitySeekListener(mainActivity));
                settingsColumn.addView(seekBar, MainActivity.linearParams(mainActivity, 0, 0, 7));
                MainActivity.addSectionHeader(settingsColumn, mainActivity, "Break reminder");
                Switch breakSwitch = new Switch(mainActivity);
                breakSwitch.setText(mainActivity.getCopy().localize("Remind me to take a break"));
                breakSwitch.setTextColor(ColorPalette.coral);
                // break.enabled is treated as on when it has never been stored.
                breakSwitch.setChecked(mainActivity.getSharedPrefs().getBoolean("break.enabled", true));
                breakSwitch.setTag("settings.break");
                breakSwitch.setOnCheckedChangeListener(new BreakToggleListener(mainActivity));
                settingsColumn.addView(breakSwitch, MainActivity.linearParams(mainActivity, 0, 0, 7));
                TextView reminderLabel = mainActivity.createLabel("", 16.0f, false);
                // break.minutes defaults to 30 here and for the interval slider below, so the
                // label and the slider agree before anything is stored.
                MainActivity.updateReminderLabel(reminderLabel, mainActivity, mainActivity.getSharedPrefs().getInt("break.minutes", 30));
                settingsColumn.addView(reminderLabel, MainActivity.linearParams(mainActivity, 0, 0, 7));
                SeekBar intervalSeekBar = new SeekBar(mainActivity);
                intervalSeekBar.setMax(9);
                // Progress is (minutes - 15) / 5 on a 0..9 scale, which corresponds to 15..60
                // minutes in 5-minute steps; the default of 30 gives 3.
                intervalSeekBar.setProgress((mainActivity.getSharedPrefs().getInt("break.minutes", 30) - 15) / 5);
                intervalSeekBar.setContentDescription(mainActivity.getCopy().localize("Reminder interval"));
                intervalSeekBar.setOnSeekBarChangeListener(new BreakSeekListener(mainActivity, reminderLabel));
                settingsColumn.addView(intervalSeekBar, MainActivity.linearParams(mainActivity, 0, 0, 7));
                AssetStore copy = mainActivity.getCopy();
                StripeEntitlementManager stripeEntitlementManager = mainActivity.billing;
                // Like storage above, a missing billing object goes through Checks.fail and throw
                // null, so the label check below always has an object to query.
                if (stripeEntitlementManager == null) {
                    Checks.fail("billing");
                    throw null;
                }
                // The label depends on hasEntitlement(). Clicking runs MenuAction id 26, which
                // goes through requireGate.
                View proButton = mainActivity.createButton(copy.localize(stripeEntitlementManager.hasEntitlement() ? "You are a Pro user" : "Become a Pro user"), new MenuAction(mainActivity, 26));
                proButton.setTag("settings.pro");
                LinearLayout.LayoutParams proParams = MainActivity.linearParams(mainActivity, 0, 0, 7);
                proParams.topMargin = CommonUtils.dpToPx(mainActivity, 20);
                settingsColumn.addView(proButton, proParams);
                MainActivity.addSectionHeader(settingsColumn, mainActivity, "About");
                // Each About entry pairs a label with its action: three are MenuAction ids 27 to
                // 29, and Privacy is a GrownUpAction with id 0.
                for (Pair entry : (List<Pair>) CollectionUtils.listOf(new Pair[]{new Pair("Recommend to friends", new MenuAction(mainActivity, 27)), new Pair("Official website: sketchpad.example", new MenuAction(mainActivity, 28)), new Pair("Email: help@sketchpad.example", new MenuAction(mainActivity, 29)), new Pair("Privacy", new GrownUpAction(mainActivity, 0))})) {
                    String label = (String) entry.first;
                    Action action = (Action) entry.second;
                    View aboutButton = mainActivity.createButton(mainActivity.getCopy().localize(label), action);
                    aboutButton.setBackground(CommonUtils.buildRoundedBoxWithDefaults(mainActivity, -1, 0, 0, 6));
                    // Privacy and the email entry get fixed tags; any other entry's tag is
                    // "settings.about." followed by its label.
                    aboutButton.setTag(label.equals("Privacy") ? "settings.privacy" : label.equals("Email: help@sketchpad.example") ? "settings.email" : "settings.about.".concat(label));
                    LinearLayout.LayoutParams aboutParams = MainActivity.linearParams(mainActivity, 0, 0, 7);
                    aboutParams.topMargin = CommonUtils.dpToPx(mainActivity, 8);
                    settingsColumn.addView(aboutButton, aboutParams);
                }
                return unit;
            }
            case 24:
                mainActivity.requireGate(new GrownUpAction(mainActivity, 12));
                return unit;
            case 25:
                mainActivity.showProDialogIfAllowed();
                return unit;
            case 26:
                mainActivity.requireGate(new GrownUpAction(mainActivity, 10));
                return unit;
            case 27:
                mainActivity.requireGate(new GrownUpAction(mainActivity, 9));
                return unit;
            case 28:
                mainActivity.requireGate(new GrownUpAction(mainActivity, 7));
                return unit;
            default:
                // Any id without its own case lands here, including 29, which the settings email
                // entry uses.
                mainActivity.requireGate(new GrownUpAction(mainActivity, 8));
                return unit;
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception is thrown
        // unchanged. The declared RuntimeException return type only lets a caller write throw
        // sneakyThrow(e) so that the branch ends.
        throw (T) thrown;
    }
}
