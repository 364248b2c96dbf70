/*
 * Span lookup for a GridLayoutManager over the grid entries, giving every position a width of one
 * column.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Objects;
import androidx.recyclerview.widget.GridLayoutManager;

public final class ListViewTypeAdapter extends GridLayoutManager.SpanSizeLookup {

    public final ArrayList<GridEntry> items;

    public ListViewTypeAdapter(ArrayList<GridEntry> list, int mode) {
        this.items = list;
    }

    // Every entry takes a single slot.
    @Override
    public final int getSpanSize(int position) {
        // A null entry fails here with NullPointerException, and an out-of-range position with
        // IndexOutOfBoundsException.
        Objects.requireNonNull(this.items.get(position));
        return 1;
    }
}
