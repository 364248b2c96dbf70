/*
 * Walks the picture library, its theme tabs, the book pages and the catalog's access rules. UI
 * tests open the library from the canvas, read the grid through the RecyclerView adapter's items
 * and read tab selection through SelectionFrameDrawable backgrounds. Screen and page position are
 * read from activity.screen and pageIndex. Rule tests build a Catalog from the bundled config.json
 * and catalog.json with CommonUtils.parseValidatedCatalog, sometimes after editing the JSON, and
 * query canOpen, canOpenPage and pictureEntries directly.
 */
package com.briletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.AlbumPage;
import app.ui.Catalog;
import app.ui.GridEntry;
import app.ui.SelectionFrameDrawable;
import app.util.CommonUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LibraryTest extends AppTest {
    /**
     * Casts the adapter to ActivityList and returns its items list itself, so reads see the
     * current contents.
     */
    private java.util.List<GridEntry> grid() {
        RecyclerView grid = find("library.grid");
        return (java.util.List<GridEntry>) ((app.ui.ActivityList) grid.getAdapter()).items;
    }

    /**
     * Parses a fresh object from the bundled content assets on each call, so edits here never
     * touch what the app loaded.
     */
    private JSONObject bundled(String name) throws Exception {
        try (InputStream in = activity.getAssets().open("content/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void libraryShowsThemesCameraPhotosAndTheThemesGridThenGoesBack() throws Exception {
        start();
        click("canvas.library");
        assertEquals("library", activity.screen);
        ViewGroup row = (ViewGroup) ((ViewGroup) find("library.navigation")).getChildAt(0);
        String[] tags = {"theme.first-steps", "theme.animals", "library.camera", "library.photos"};
        // The navigation row must list both themes, then camera and photos, in this order.
        for (int i = 0; i < tags.length; i++) assertEquals(tags[i], row.getChildAt(i).getTag());
        assertTrue(((SelectionFrameDrawable) find("theme.first-steps").getBackground()).selected);
        assertFalse(((SelectionFrameDrawable) find("theme.animals").getBackground()).selected);
        assertNotNull(grid().get(0).picture);
        assertEquals("first-egg", activity.getContent().content.pictureEntries("first-steps").isEmpty() ? null
                : ((app.ui.LibraryPicture) activity.getContent().content.pictureEntries("first-steps").get(0)).picture.json.optString("id"));
        click("theme.animals");
        // The animals theme shows two entries, the first being the farm book.
        assertEquals(2, grid().size());
        assertEquals("farm", grid().get(0).book.optString("id"));
        assertTrue(((SelectionFrameDrawable) find("theme.animals").getBackground()).selected);
        click("library.back");
        assertEquals("canvas", activity.screen);
        find("canvas.paper");
    }

    @Test
    public void eachThemeKeepsItsScrollAndAnUnknownSavedThemeFallsBack() {
        activity = null;
        // A theme id no catalog contains is saved before start, so the library must fall back to
        // first-steps.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("workspace", 0).edit()
                .putString("picker.theme", "gone").commit();
        start();
        click("canvas.library");
        assertEquals("first-steps", activity.themeId);
        RecyclerView grid = find("library.grid");
        grid.scrollBy(0, 500);
        settle();
        // The first-steps offset, which must come back when that theme is chosen again.
        int offset = grid.computeVerticalScrollOffset();
        assertTrue(offset > 0);
        click("theme.animals");
        // Animals starts at the top instead of copying the other theme's scroll.
        assertEquals(0, ((RecyclerView) find("library.grid")).computeVerticalScrollOffset());
        click("theme.first-steps");
        assertEquals(offset, ((RecyclerView) find("library.grid")).computeVerticalScrollOffset());
    }

    @Test
    public void aFreePictureBecomesTheSavedReference() throws Exception {
        start();
        click("canvas.library");
        click("picture.sun");
        // Loading is asynchronous; the test waits until the 512-pixel sun picture is the
        // reference.
        await(() -> activity.getDrawing().getReference() != null && activity.getDrawing().getReference().getWidth() == 512);
        assertEquals("canvas", activity.screen);
        assertEquals("sun", activity.getDocument().artworkId);
        assertEquals(512, activity.getDrawing().getReference().getWidth());
        settle();
        // The chosen picture is saved as referenceID.
        assertEquals("sun", new JSONObject(drawingJson()).getString("referenceID"));
    }

    @Test
    public void aLockedPictureAsksForTheGateThenProAndChangesNothing() {
        start();
        click("canvas.library");
        click("picture.house");
        assertTrue(dialogOpen("gate"));
        // After the gate the pro dialog opens while the artwork and screen stay as they were.
        passGate();
        assertTrue(dialogOpen("pro"));
        assertEquals("first-egg", activity.getDocument().artworkId);
        assertEquals("library", activity.screen);
    }

    @Test
    public void aBookShowsItsPagesAddsToTheCanvasAndLocksPastThePreview() {
        start();
        click("canvas.library");
        click("theme.animals");
        click("book.farm");
        assertEquals("book", activity.screen);
        assertEquals("Cat", ((TextView) find("book.title")).getText().toString());
        assertEquals("A sitting cat with pointed ears.", ((TextView) find("book.description")).getText().toString());
        // The position reads 1 / 3, with one child view per page.
        assertEquals("1 / 3", find("book.position").getContentDescription());
        assertEquals(3, ((ViewGroup) find("book.position")).getChildCount());
        assertFalse(find("book.previous").isEnabled());
        ViewGroup body = (ViewGroup) find("book.title").getParent();
        // The line after the description holds the page's instruction.
        assertEquals("Trace the outline of the cat.", ((TextView) body.getChildAt(body.indexOfChild(find("book.description")) + 1)).getText().toString());
        click("book.next");
        assertEquals("Dog", ((TextView) find("book.title")).getText().toString());
        // The third page is past the preview, so the gate opens and the index stays on the second
        // page.
        click("book.next");
        assertEquals(1, activity.pageIndex);
        assertTrue(dialogOpen("gate"));
        click("gate.back");
        click("book.add");
        assertEquals("canvas", activity.screen);
        assertEquals("dog", activity.getDocument().artworkId);
        // The canvas records the book, page index and theme of the added picture.
        assertEquals(new AlbumPage("farm", 1, "animals"), activity.getDocument().bookPage);
        click("canvas.library");
        click("book.forest");
        // A locked book shows book.lock and asks for the gate when adding.
        find("book.lock");
        click("book.add");
        assertTrue(dialogOpen("gate"));
        click("gate.back");
        click("book.back");
        assertEquals("library", activity.screen);
    }

    @Test
    public void aReopenedBookResumesAtItsLastPictureAfterTheOrderChanged() throws Exception {
        start();
        click("canvas.library");
        click("theme.animals");
        click("book.farm");
        click("book.next");
        click("book.back");
        JSONObject catalog = bundled("catalog.json");
        // Reorders farm so dog comes first; the book must reopen on dog, now at index 0, instead
        // of at the saved index 1.
        catalog.getJSONArray("collections").getJSONObject(0).put("artworkIds", new JSONArray("[\"dog\",\"cat\",\"cow\"]"));
        activity.getContent().content = CommonUtils.parseValidatedCatalog(bundled("config.json"), catalog);
        click("book.farm");
        assertEquals(0, activity.pageIndex);
        assertEquals("Dog", ((TextView) find("book.title")).getText().toString());
    }

    @Test
    public void catalogRulesOpenFreePicturesTheFirstOfEachThemeAndPreviewPagesOnly() throws Exception {
        start();
        Catalog catalog = CommonUtils.parseValidatedCatalog(bundled("config.json"), bundled("catalog.json"));
        // With the last argument true house opens and with false it does not; dog, a book page,
        // stays closed without a context.
        assertTrue(catalog.canOpen("sun", null, false));
        assertTrue(catalog.canOpen("first-egg", null, false));
        assertFalse(catalog.canOpen("house", null, false));
        assertTrue(catalog.canOpen("house", null, true));
        assertFalse(catalog.canOpen("dog", null, false));
        // Farm page 1 opens without the flag and page 2 does not; forest needs the flag even at
        // page 0; farm under the wrong theme or an unknown book never opens.
        assertTrue(catalog.canOpenPage("farm", "animals", 1, false));
        assertFalse(catalog.canOpenPage("farm", "animals", 2, false));
        assertFalse(catalog.canOpenPage("forest", "animals", 0, false));
        assertTrue(catalog.canOpenPage("forest", "animals", 0, true));
        assertFalse(catalog.canOpenPage("farm", "first-steps", 0, true));
        assertFalse(catalog.canOpenPage("gone", "animals", 0, true));
        assertFalse(catalog.canOpen("dog", new AlbumPage("farm", 2, "animals"), false));
        JSONObject oneBook = bundled("catalog.json");
        // With only the farm book left, animals lists five entries: farm's pages carry their
        // AlbumPage context and the last has none.
        oneBook.getJSONArray("collections").remove(1);
        java.util.List entries = CommonUtils.parseValidatedCatalog(bundled("config.json"), oneBook).pictureEntries("animals");
        assertEquals(5, entries.size());
        assertEquals(new AlbumPage("farm", 0, "animals"), ((app.ui.LibraryPicture) entries.get(0)).context);
        assertNull(((app.ui.LibraryPicture) entries.get(4)).context);
        // With both books present, animals gives no picture entries.
        assertTrue(catalog.pictureEntries("animals").isEmpty());
        JSONObject withoutPolicy = bundled("catalog.json");
        withoutPolicy.remove("accessPolicy");
        Catalog strict = CommonUtils.parseValidatedCatalog(bundled("config.json"), withoutPolicy);
        // Without accessPolicy, dog on page 1 is refused while cat on page 0 opens.
        assertFalse(strict.canOpen("dog", new AlbumPage("farm", 1, "animals"), false));
        assertTrue(strict.canOpen("cat", new AlbumPage("farm", 0, "animals"), false));
    }
}
