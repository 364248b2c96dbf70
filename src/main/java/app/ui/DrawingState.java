package app.ui;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Mutable drawing settings with their starting values.
 */
public final class DrawingState {
    public float canvasSize = 1024.0f;
    public final ArrayList<InkStroke> strokes = new ArrayList();
    public final ArrayList shapes = new ArrayList();
    public AlbumPage callback;
    public String brush = "crayon";
    public String tool = "crayon";
    /**
     * Equals ColorPalette.coral, (247, 125, 104).
     */
    public int color = Color.parseColor("#F77D68");
    public float brushSize = 24.0f;
    public float offsetX;
    public float offsetY;
    public float zoom;
    public String title = "";
    public String stage = "first-egg";
    public String caption = "";
    public String layer = "background";
    public float scaleFactor = 1.0f;
    public float minSize = 70.0f;
    public float maxSize = 130.0f;
    public float opacity = 0.25f;
    public float labelSize = 16.0f;
}
