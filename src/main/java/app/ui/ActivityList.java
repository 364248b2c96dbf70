package app.ui;

import com.briletra.app.MainActivity;

import java.util.ArrayList;

public final class ActivityList extends p.h0_2 {

    public final MainActivity activity;

    public final ArrayList items;

    /**
     * Stores the list as given, so later caller changes show through.
     */
    public ActivityList(MainActivity mainActivity, ArrayList arrayList) {
        this.activity = mainActivity;
        this.items = arrayList;
    }
}
