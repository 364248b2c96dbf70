/*
 * Receives a picked ink color through the BitmapCallback interface, where the value is a boxed
 * Integer. It stores the color in the current document, repaints the swatch strip, schedules a
 * save and refreshes the tool states.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import app.util.CommonUtils;

import types.Unit;

import callbacks.BitmapCallback;

import com.briletra.app.MainActivity;

/**
 * Applies a color picked for the ink brush and saves the document.
 */
public final class BrushColorCallback implements BitmapCallback {
  public final MainActivity activity;

  public final View strip;

  public BrushColorCallback(MainActivity activity, View strip) {
    this.activity = activity;
    this.strip = strip;
  }

  @Override
  public final Object onBitmapLoaded(Object value) {
    // The cast fails if the picker delivers anything other than an Integer.
    int color = (Integer) value;
        activity.getDocument().color = color;
        GradientDrawable drawable = CommonUtils.buildRoundedBoxWithDefaults(activity, color, 100, 0, 4);
        strip.setBackground(drawable);
        DrawingStore storage = activity.storage;
        // The save is scheduled after the color is assigned, so the saved document carries the new
        // color.
        storage.scheduleSave(activity.getDocument());
        activity.refreshToolStates();
    return Unit.INSTANCE;
  }
}
