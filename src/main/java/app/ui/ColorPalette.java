/*
 * Opaque named RGB colors for the UI; coral equals the default drawing color, and ViewTask uses
 * sand and coral to mark the selected tool.
 */
package app.ui;

import android.graphics.Color;

public abstract class ColorPalette {
    public static final int cream = Color.rgb(255, 248, 236);
    public static final int coral = Color.rgb(247, 125, 104);
    public static final int sand = Color.rgb(251, 222, 157);
    public static final int ink = Color.rgb(39, 62, 70);
    public static final int slate = Color.rgb(99, 121, 128);
    public static final int teal = Color.rgb(75, 174, 155);
}
