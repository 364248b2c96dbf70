/*
 * Encodes a DrawingState as JSON and queues the bytes for drawing.json in the app's files
 * directory. scheduleSave posts a delayed save task on the main-thread handler and replaces any
 * earlier one. save encodes on the caller's thread, then submits an ActionTask holding the bytes
 * to a single-thread executor. Both paths share pendingSave, so an immediate save cancels a
 * delayed one still waiting, and loadFailed stops save before any encoding.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import com.briletra.app.MainActivity;

import text.Charsets;
import collections.CollectionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrawingStore {
    public final AtomicFile file;
    /**
     * With one worker thread, queued tasks never overlap and run in the order save submitted them.
     */
    public final ExecutorService executor;
    public final Handler handler;

    /**
     * The delayed task currently posted, or null after save has cancelled it.
     */
    public ActionTask pendingSave;
    public boolean loadFailed;

    public DrawingStore(MainActivity activity) {
        file = new AtomicFile(new File(activity.getFilesDir(), "drawing.json"));
        executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so delayed saves are posted to the main thread whatever thread
        // calls scheduleSave.
        handler = new Handler(Looper.getMainLooper());
    }

    // Debounces saves: only the last request within 400 ms is written.
    public void scheduleSave(DrawingState state) {
        // Removing the earlier task restarts the 400 ms wait, so a burst of edits leads to one
        // post 400 ms after the last.
        if (pendingSave != null) {
            handler.removeCallbacks(pendingSave);
        }
        pendingSave = new ActionTask(this, state, 3);
        handler.postDelayed(pendingSave, 400);
    }

    public void save(DrawingState state) {
        // Once a load has failed, nothing is encoded and no write is queued.
        if (loadFailed) return;
        // Cancels a delayed save still waiting, because this call already encodes the current
        // state.
        if (pendingSave != null) {
            handler.removeCallbacks(pendingSave);
            pendingSave = null;
        }

        JSONObject root;
        try {
            // These keys are the stored format. Renaming them breaks files that already exist.
            // A null bookPage removes the referenceContext key instead of writing null.
            root = new JSONObject()
                    .put("schemaVersion", 1)
                    .put("width", Float.valueOf(state.width))
                    .put("height", Float.valueOf(state.height))
                    .put("brush", state.brush)
                    .put("previousBrush", state.tool)
                    .put("color", state.color)
                    .put("strokeWidth", Float.valueOf(state.brushSize))
                    .put("referenceURL", state.referenceUrl)
                    .put("referenceID", state.artworkId)
                    .put("referenceFile", state.photoPath)
                    .put("placement", state.layer)
                    .put(
                            "referenceContext",
                            state.bookPage == null
                                    ? null
                                    : new JSONObject()
                                            .put("bookID", state.bookPage.bookId)
                                            .put("pageIndex", state.bookPage.pageIndex)
                                            .put("themeID", state.bookPage.themeId))
                    .put("cornerX", Float.valueOf(state.cornerX))
                    .put("cornerY", Float.valueOf(state.cornerY))
                    .put("cornerSide", Float.valueOf(state.cornerSide))
                    .put("opacity", Float.valueOf(state.opacity))
                    .put("zoom", Float.valueOf(state.zoom))
                    .put("panX", Float.valueOf(state.offsetX))
                    .put("panY", Float.valueOf(state.offsetY));

            List<JSONObject> strokes = new ArrayList<>(CollectionUtils.sizeHint(state.strokes));
            for (InkStroke stroke : state.strokes) {
                JSONObject object = new JSONObject()
                        .put("brush", stroke.brush)
                        .put("color", stroke.color)
                        .put("width", Float.valueOf(stroke.width))
                        .put("seed", stroke.seed);

                List<JSONArray> points = new ArrayList<>(CollectionUtils.sizeHint(stroke.points));
                for (InkPoint point : stroke.points) {
                    // Each point is stored as a positional array [x, y, pressure]; for example,
                    // (10.5, 20, 0.8) becomes [10.5,20,0.8].
                    points.add(new JSONArray(CollectionUtils.listOf(new Float[]{Float.valueOf(point.x),
                            Float.valueOf(point.y), Float.valueOf(point.pressure)})));
                }
                strokes.add(object.put("points", new JSONArray(points)));
            }
            root.put("strokes", new JSONArray(strokes));
        } catch (JSONException e) {
            // An encoding failure, such as a non-finite width, zoom or pan value rejected by put,
            // reaches the caller and nothing is queued.
            throw rethrow(e);
        }

        // The bytes are produced at call time, so later changes to the state cannot alter what
        // this task carries.
        byte[] bytes = root.toString().getBytes(Charsets.UTF_8);
        executor.execute(new ActionTask(this, bytes, 4));
    }

    // Rethrows the checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) error;
    }
}
