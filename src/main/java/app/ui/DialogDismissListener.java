/*
 * Filters the activity's dialog stack in place when a dialog closes, in one pass, keeping the
 * order of every entry whose second element is not the captured dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import com.briletra.app.MainActivity;

import types.Pair;

import java.util.ArrayList;

// Removes the dismissed dialog's entries from the activity's dialog stack.
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final Dialog dialog;
    public DialogDismissListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        ArrayList stack = activity.dialogStack;
        // Each kept entry is copied down to index write. For example, [A, D, B] with D dismissed
        // becomes [A, B, B], and write ends at 2.
        int write = 0;
        for (int read = 0; read < stack.size(); read++) {
            final Pair entry = (Pair) stack.get(read);
            if (!entry.second.equals(dialog)) {
                if (write != read) stack.set(write, entry);
                write++;
            }
        }
        // Trims the leftover tail. It is skipped when no entry matched.
        if (write < stack.size()) stack.subList(write, stack.size()).clear();
    }
}
