package app.ui;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * Mutable fields for one drawing: strokes and a redo list, brush, tool, color and size, offsets
 * and zoom, and reference, photo and layer strings, with defaults such as width 1024, brush size
 * 24 and opacity 0.25.
 */
public final class DrawingState {
    public float width = 1024.0f;
    public final ArrayList<InkStroke> strokes = new ArrayList();
    public final ArrayList redoStrokes = new ArrayList();
    public AlbumPage bookPage;
    public String brush = "crayon";
    public String tool = "crayon";
    public int color = Color.parseColor("#F77D68");
    public float brushSize = 24.0f;
    public float offsetX;
    public float offsetY;
    public float height;
    public String referenceUrl = "";
    public String artworkId = "first-egg";
    public String photoPath = "";
    public String layer = "background";
    public float zoom = 1.0f;
    public float cornerY = 70.0f;
    public float cornerSide = 130.0f;
    public float opacity = 0.25f;
    public float cornerX = 16.0f;
}
