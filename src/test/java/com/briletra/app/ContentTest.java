/*
 * Checks how the remote catalog and thumbnails are fetched, validated and kept, using a stub
 * server whose failingHosts, catalogOverride and requests fields steer and record traffic. Each
 * test opens the library from the canvas and waits until getContent().loading turns false. It then
 * inspects the parsed content, the library views, and content-snapshot.json, which holds the last
 * accepted catalog for the next start.
 */
package com.briletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StubServer;

public class ContentTest extends AppTest {
    /**
     * The snapshot appears only after a refresh passes validation.
     */
    private File snapshot() {
        return new File(activity.getFilesDir(), "content-snapshot.json");
    }

    /**
     * Returns the bitmap of the first child of the tile with this tag, which must be an ImageView
     * holding a BitmapDrawable.
     */
    private Bitmap thumbnail(String tag) {
        ImageView image = (ImageView) ((ViewGroup) find(tag)).getChildAt(0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Reads the served catalog from the directory named by the stubs.dir system property, so tests
     * can serve an edited copy.
     */
    private String serverCatalog() throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "content/briletra/content/catalog.json")), StandardCharsets.UTF_8);
    }

    @Test
    public void refreshShowsTheServersCatalogAndKeepsItForTheNextStart() throws Exception {
        start();
        // The bundled catalog has no star picture; it appears only once the server's catalog
        // loads.
        assertNull(activity.getContent().content.findPicture("star"));
        click("canvas.library");
        await(() -> !activity.getContent().loading);
        settle();
        assertNotNull(activity.getContent().content.findPicture("star"));
        find("picture.star");
        assertTrue(snapshot().isFile());
        find("library.refresh").performClick();
        // The refresh button is disabled while loading and comes back when loading ends.
        assertFalse(find("library.refresh").isEnabled());
        await(() -> !activity.getContent().loading);
        assertTrue(find("library.refresh").isEnabled());
        restart();
        assertNotNull(activity.getContent().content.findPicture("star"));
    }

    @Test
    public void aFailedRefreshShowsRetryKeepsTheCatalogAndWritesNoSnapshot() throws Exception {
        // With both the main and the mirror host failing, no catalog can be fetched.
        StubServer.failingHosts.add("assets-main.example");
        StubServer.failingHosts.add("assets-mirror.example");
        start();
        click("canvas.library");
        await(() -> !activity.getContent().loading);
        settle();
        find("library.retry");
        assertNull(activity.getContent().content.findPicture("star"));
        assertFalse(snapshot().exists());
        StubServer.failingHosts.clear();
        // Changing only the revision gives a catalog that fails validation, so retry stays and no
        // snapshot is written.
        JSONObject invalid = new JSONObject(serverCatalog()).put("revision", "other");
        StubServer.catalogOverride = invalid.toString();
        click("library.retry");
        await(() -> !activity.getContent().loading);
        settle();
        find("library.retry");
        assertFalse(snapshot().exists());
        StubServer.catalogOverride = null;
        click("library.retry");
        await(() -> !activity.getContent().loading);
        settle();
        assertNotNull(activity.getContent().content.findPicture("star"));
        assertTrue(snapshot().isFile());
    }

    @Test
    public void thumbnailsDownloadAndAMissingOneRetriesOnATap() throws Exception {
        JSONObject catalog = new JSONObject(serverCatalog());
        // Artwork index 9 is expected to be star; its thumbnail is pointed at a path the server
        // lacks.
        JSONObject star = catalog.getJSONArray("artworks").getJSONObject(9).getJSONObject("thumbnail");
        star.put("url", "https://assets-main.example/briletra/pictures/star/missing.png").put("key", "briletra/pictures/star/missing.png");
        StubServer.catalogOverride = catalog.toString();
        start();
        click("canvas.library");
        await(() -> !activity.getContent().loading);
        settle();
        assertEquals(128, thumbnail("picture.sun").getWidth());
        ImageView missing = (ImageView) ((ViewGroup) find("picture.star")).getChildAt(0);
        assertTrue(missing.hasOnClickListeners());
        // A thumbnail that failed to load shows a 96-pixel-wide bitmap with a click handler, while
        // a downloaded one is 128 wide.
        assertEquals(96, thumbnail("picture.star").getWidth());
        // Counts requests for the missing file before the tap, so the assertion can show the tap
        // asked again.
        long asked = StubServer.requests.stream().filter(r -> r.contains("/star/missing.png")).count();
        missing.performClick();
        settle();
        assertTrue(StubServer.requests.stream().filter(r -> r.contains("/star/missing.png")).count() > asked);
    }

    @Test
    public void aFailingMainHostIsServedByTheMirror() {
        StubServer.failingHosts.add("assets-main.example");
        start();
        click("canvas.library");
        await(() -> !activity.getContent().loading);
        settle();
        assertNotNull(activity.getContent().content.findPicture("star"));
        // Requests are logged as method, host, then path, so this proves the catalog came from the
        // mirror.
        assertTrue(StubServer.requests.stream().anyMatch(r -> r.startsWith("GET assets-mirror.example /briletra/content/catalog.json")));
        assertEquals(128, thumbnail("picture.sun").getWidth());
    }
}
