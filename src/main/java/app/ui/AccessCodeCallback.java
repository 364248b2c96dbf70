/*
 * Handles the submit action of the access-code dialog. It strips whitespace from the typed code
 * and checks it against the key of the billing manager's asset store. On a match it writes the
 * code atomically to that store's file. A successful write sets the local entitlement flag,
 * notifies the billing listener and dismisses the dialog. A rejected code or a failed write keeps
 * the dialog open and shows a localized error.
 */
package app.ui;

import android.app.Dialog;
import android.util.AtomicFile;
import android.widget.EditText;
import android.widget.TextView;

import app.util.CommonUtils;

import types.Unit;

import callbacks.Action;

import com.briletra.app.MainActivity;

import core.AssetStore;

import text.Charsets;

import java.io.FileOutputStream;

/**
 * Checks an entered access code; a matching code is stored and unlocks the entitlement.
 */
public final class AccessCodeCallback implements Action {
  public final MainActivity activity;

  public final EditText codeInput;

  public final Dialog dialog;

  public final TextView errorText;

  public AccessCodeCallback(MainActivity activity, EditText codeInput, Dialog dialog, TextView errorText) {
    this.activity = activity;
    this.codeInput = codeInput;
    this.dialog = dialog;
    this.errorText = errorText;
  }

  @Override
  public final Object perform() {
    try {
      StripeEntitlementManager billing = activity.billing;
      String input = codeInput.getText().toString();
      AssetStore store = billing.store;
      // The store's file is treated as an AtomicFile, so the saved code is either replaced whole
      // or left as it was.
      AtomicFile codeFile = (AtomicFile) store.file;
      // Whitespace is ignored in the entered code.
      StringBuilder builder = new StringBuilder();
      // Set to true only after finishWrite returns, so a code that verifies but cannot be saved is
      // handled like an invalid one.
      boolean accepted = false;
      // For example, " AB 12 " becomes "AB12" before verification.
      for (int index = 0; index < input.length(); index++) {
        char charAt = input.charAt(index);
        if (!CommonUtils.isWhitespaceChar(charAt)) {
          builder.append(charAt);
        }
      }
      String code = builder.toString();
      if (CommonUtils.verifyReviewToken(code, (String) store.key)) {
        FileOutputStream stream = codeFile.startWrite();
        try {
          stream.write(code.getBytes(Charsets.UTF_8));
          codeFile.finishWrite(stream);
          accepted = true;
        } catch (Exception error) {
          // failWrite discards the partial file and the exception is swallowed, so accepted stays
          // false and the error text is shown.
          codeFile.failWrite(stream);
        }
      }
      if (accepted) {
        // The flag is set before the listener runs, so the listener already sees the entitlement
        // as granted.
        billing.hasLocalEntitlement = true;
        Action listener = billing.listener;
        if (listener != null) {
          listener.perform();
        }
      }
      if (accepted) {
        dialog.dismiss();
      } else {
        String bad = activity.getCopy().localize("Invalid access code");
        errorText.setText(bad);
      }
      return Unit.INSTANCE;
    } catch (Throwable error) {
      // Exceptions from startWrite, localization or the listener leave as unchecked throws, and
      // the dialog stays as it was.
      throw sneakyThrow(error);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
