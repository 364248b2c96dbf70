/*
 * View holder that keeps the card typed as a LinearLayout, so binding code reaches its children
 * without casting the item view.
 */
package app.ui;

import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;

public final class LinearLayoutHolder extends RecyclerView.ViewHolder {

    public final LinearLayout view;

    public LinearLayoutHolder(LinearLayout linearLayout) {
        super(linearLayout);
        this.view = linearLayout;
    }
}
