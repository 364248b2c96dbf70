/*
 * Scrolls a horizontal theme row so a chosen card lines up with the row's start. The row is the
 * scroll view's first child, read when run executes.
 */
package views;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.briletra.app.MainActivity;

/**
 * Scrolls the theme row so that the card at index shows; -1 leaves the row as it is.
 */
public final class ThemeScroller implements Runnable {
    public final MainActivity activity;
    public final HorizontalScrollView scrollView;
    public final int index;

    public ThemeScroller(MainActivity activity, HorizontalScrollView scrollView, int index) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.index = index;
    }

    @Override
    public void run() {
        ViewGroup row = (ViewGroup) scrollView.getChildAt(0);
        // An index below 0, a scroll view with no row or an index past the last card leaves the
        // scroll as it is.
        if (index < 0 || row == null || index >= row.getChildCount()) {
            return;
        }
        // The card's left edge lines up with the row's left padding, clamped at 0. A card at left
        // 340 in a row with padding 16 scrolls to x 324.
        scrollView.scrollTo(Math.max(0, row.getChildAt(index).getLeft() - row.getPaddingLeft()), 0);
    }
}
