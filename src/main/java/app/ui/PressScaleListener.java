/*
 * Scales the button to 94 percent on touch down and back to full size on up or cancel.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

// Shrinks the button slightly while it is pressed.
public final class PressScaleListener implements View.OnTouchListener {
    public final IconButton button;
    public PressScaleListener(IconButton button) {
        this.button = button;
    }
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Every branch returns false, so the view's own touch handling and its click listener
        // still run.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                button.setScaleX(0.94f);
                button.setScaleY(0.94f);
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                button.setScaleX(1f);
                button.setScaleY(1f);
                return false;
            default:
                return false;
        }
    }
}
