package app.ui;

import android.app.Dialog;

import callbacks.Action;
import types.Unit;

import java.util.List;

// One callback class for several small actions, chosen by kind: kinds 0 and 1
// dismiss a dialog, any other kind returns an iterator over a list.
public final class ActionCallback implements Action {
    public final int kind;
    public final Object payload;

    public ActionCallback(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object perform() {
        // Kinds 0 and 1 need a Dialog payload, and any other kind needs a List. A different
        // payload type throws ClassCastException.
        switch (kind) {
            case 0: {
                ((Dialog) payload).dismiss();
                return Unit.INSTANCE;
            }
            case 1: {
                ((Dialog) payload).dismiss();
                return Unit.INSTANCE;
            }
            default: {
                return ((List<?>) payload).iterator();
            }
        }
    }
}
