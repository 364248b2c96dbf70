package app.ui;

import java.util.ArrayList;

public final class ListViewTypeAdapter extends p.w {

    public final ArrayList<GridEntry> items;

    public ListViewTypeAdapter(ArrayList<GridEntry> list, int mode) {
        this.items = list;
    }

    // Every entry takes a single slot.
    @Override
    public final int c(int position) {
        ((GridEntry) this.items.get(position)).getClass();
        // The item is still fetched, so a bad position throws, and a null entry throws
        // NullPointerException.
        return 1;
    }
}
