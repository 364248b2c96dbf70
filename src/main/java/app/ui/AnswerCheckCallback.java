/*
 * Handles a tap on one answer in the grown-up gate. If the picked index equals the correct one,
 * the dialog closes and the success action runs. Otherwise an error is shown and a fresh question
 * is asked in the same dialog.
 */
package app.ui;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import types.Unit;

import callbacks.Action;

import com.briletra.app.MainActivity;

/**
 * Checks the answer picked in the grown-up gate dialog.
 */
public final class AnswerCheckCallback implements Action {
  public final MainActivity activity;

  public final Dialog dialog;

  public final int selected;

  public final int correct;

  public final Action onSuccess;

  public final TextView errorText;

  public final TextView hintText;

  public final LinearLayout gateBox;

  public AnswerCheckCallback(MainActivity activity, Dialog dialog, int selected, int correct, Action onSuccess,
      TextView errorText, TextView hintText, LinearLayout gateBox) {
    this.activity = activity;
    this.dialog = dialog;
    this.selected = selected;
    this.correct = correct;
    this.onSuccess = onSuccess;
    this.errorText = errorText;
    this.hintText = hintText;
    this.gateBox = gateBox;
  }

  @Override
  public final Object perform() {
    // Taps that arrive after the activity paused or the dialog closed do nothing, so a late second
    // tap cannot run onSuccess again or re-ask on a dismissed dialog.
    if (!activity.resumed || !dialog.isShowing()) {
      return Unit.INSTANCE;
    }
        if (selected == correct) {
            // The dialog is dismissed before onSuccess runs, so the success action starts with the
            // gate already closed.
            dialog.dismiss();
            onSuccess.perform();
        } else {
            // The correct answer stays hidden: a generic message, then a new question.
            String wrong = activity.getCopy().localize("That answer is not correct. Please ask a grown-up to try the new question.");
            errorText.setText(wrong);
            // The same views and onSuccess are passed on, so the next answer is checked in the
            // same way.
            MainActivity.askGateQuestion(activity, hintText, gateBox, dialog, onSuccess, errorText);
        }
    return Unit.INSTANCE;
  }
}
