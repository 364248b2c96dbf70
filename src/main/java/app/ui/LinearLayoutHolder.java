package app.ui;

import android.widget.LinearLayout;

/**
 * Holds the layout given to the superclass, typed as LinearLayout.
 */
public final class LinearLayoutHolder extends p.f1 {

    public final LinearLayout view;

    public LinearLayoutHolder(LinearLayout linearLayout) {
        super(linearLayout);
        this.view = linearLayout;
    }
}
