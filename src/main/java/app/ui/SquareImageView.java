/*
 * Image view forced square: the width it is given is reused as an exact height, so each thumbnail
 * is as tall as it is wide.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public final class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    // Height always follows the measured width.
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 300px width spec yields an exact 300px height, whatever height the parent offered.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY));
    }
}
