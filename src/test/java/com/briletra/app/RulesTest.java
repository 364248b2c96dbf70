/*
 * Feeds hand-edited copies of the bundled content assets, addresses, saved-drawing JSON and signed
 * codes straight to CommonUtils and ResourceFetcher, without starting the activity. It asserts
 * that each one is rejected, clamped or refused. Every case starts from a fresh asset() or
 * drawing() copy, so only one change is tested at a time. Robolectric is used here to reach the
 * app's assets.
 */
package com.briletra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.ui.DrawingState;
import app.ui.ResourceFetcher;
import app.util.CommonUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The checks that every catalog, saved drawing, address and code passes before the app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Opens content/<name> and parses it again on every call, so a caller can edit the result
     * without touching any other case.
     */
    private static JSONObject asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("content/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * This passes on any exception type, so it cannot tell which rule fired.
     */
    private static void rejected(JSONObject config, JSONObject catalog) {
        assertThrows(Exception.class, () -> CommonUtils.parseValidatedCatalog(config, catalog));
    }

    @Test
    public void catalogsThatBreakARuleAreRejected() throws Exception {
        rejected(asset("config.json").put("revision", "other"), asset("catalog.json"));
        // An empty themes array fails, so a catalog needs at least one theme.
        rejected(asset("config.json"), asset("catalog.json").put("themes", new JSONArray()));
        JSONObject duplicate = asset("catalog.json");
        // Appending the first artwork a second time gives two artworks with the same id.
        duplicate.getJSONArray("artworks").put(duplicate.getJSONArray("artworks").getJSONObject(0));
        rejected(asset("config.json"), duplicate);
        JSONObject hard = asset("catalog.json");
        // Difficulty 4 fails, so the accepted range ends below 4.
        hard.getJSONArray("artworks").getJSONObject(0).put("difficulty", 4);
        rejected(asset("config.json"), hard);
        JSONObject blank = asset("catalog.json");
        // A title made only of spaces counts as blank.
        blank.getJSONArray("artworks").getJSONObject(0).put("title", new JSONObject().put("en", "  "));
        rejected(asset("config.json"), blank);
        JSONObject moved = asset("catalog.json");
        // Changing only the second artwork's image key is enough to fail an otherwise valid
        // catalog.
        moved.getJSONArray("artworks").getJSONObject(1).getJSONObject("image").put("key", "briletra/other.png");
        rejected(asset("config.json"), moved);
        JSONObject orphan = asset("catalog.json");
        // A collection that names an artwork id missing from the catalog fails.
        orphan.getJSONArray("collections").getJSONObject(0).getJSONArray("artworkIds").put("gone");
        rejected(asset("config.json"), orphan);
        // picturesPerTheme must be whole, so 1.5 fails even though the other two limits are valid.
        rejected(asset("config.json"), asset("catalog.json").put("accessPolicy", new JSONObject()
                .put("picturesPerTheme", 1.5).put("collectionsPerTheme", 1).put("previewPages", 1)));
        // A catalog address on a host other than the content hosts fails.
        rejected(asset("config.json").put("content", new JSONObject().put("catalogURL", "https://elsewhere.example/briletra/c.json")), asset("catalog.json"));
    }

    @Test
    public void onlyHttpsAddressesOnTheContentHostsUnderTheAppsFolderPass() throws Exception {
        // The one passing case uses HTTPS, a content host, the default port, a path under
        // /briletra/ and no query.
        ResourceFetcher.validateUri("https://assets-mirror.example/briletra/pictures/sun/image.png");
        // Each failing address breaks one rule: plain HTTP, an unknown host, an explicit port, a
        // query string, a folder other than /briletra/, a dot segment, or a percent-escape.
        for (String url : new String[]{"http://assets-main.example/briletra/a.png", "https://evil.example/briletra/a.png",
                "https://assets-main.example:8443/briletra/a.png", "https://assets-main.example/briletra/a.png?x=1",
                "https://assets-main.example/other/a.png", "https://assets-main.example/briletra/../a.png",
                "https://assets-main.example/briletra/./a.png", "https://assets-main.example/briletra/a%20b.png"}) {
            // The address is used as the assertion message, so a failure names the address that
            // got through.
            assertThrows(url, IllegalArgumentException.class, () -> ResourceFetcher.validateUri(url));
        }
    }

    /**
     * Most values here lie outside their limits: brush 150, opacity 0, zoom 9, stroke width 500,
     * and a point given only as [x, y] with no pressure.
     */
    private static JSONObject drawing() throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("width", 1024).put("height", 2048).put("color", -1)
                .put("strokeWidth", 150).put("opacity", 0).put("zoom", 9)
                .put("strokes", new JSONArray().put(new JSONObject().put("brush", "clear").put("color", 0)
                        .put("width", 500).put("seed", 1).put("points", new JSONArray().put(new JSONArray("[1, 2]")))));
    }

    @Test
    public void savedDrawingsAreClampedOrRejected() throws Exception {
        // These values are clamped rather than rejected. Brush 150 becomes 100, opacity 0 becomes
        // 0.05, zoom 9 becomes 6, stroke width 500 becomes 180, and the missing pressure becomes
        // 1.
        DrawingState state = CommonUtils.parseArtworkDocument(drawing());
        assertEquals(100f, state.brushSize, 0f);
        assertEquals(0.05f, state.opacity, 0f);
        assertEquals(6f, state.zoom, 0f);
        assertEquals(180f, state.strokes.get(0).width, 0f);
        assertEquals(1f, state.strokes.get(0).points.get(0).pressure, 0f);
        // The input has no artworkId, so the parser fills in first-egg.
        assertEquals("first-egg", state.artworkId);
        // The following inputs throw instead: a previousBrush of eraser, width 50 against height
        // 2048, a reference file path that climbs out of its folder, an unknown placement, and a
        // reference address off the content hosts.
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.parseArtworkDocument(drawing().put("previousBrush", "eraser")));
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.parseArtworkDocument(drawing().put("width", 50)));
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.parseArtworkDocument(drawing().put("referenceFile", "../x.png")));
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.parseArtworkDocument(drawing().put("placement", "floating")));
        assertThrows(IllegalArgumentException.class, () -> CommonUtils.parseArtworkDocument(drawing().put("referenceURL", "https://evil.example/a.png")));
    }

    @Test
    public void codesThatAreNotSignedByTheBundledKeysUnlockNothing() throws Exception {
        // Both keys come from the app's assets, with surrounding whitespace trimmed.
        String purchaseKey = new String(RuntimeEnvironment.getApplication().getAssets().open("stripe-entitlement-public-key.txt").readAllBytes()).trim();
        String reviewKey = new String(RuntimeEnvironment.getApplication().getAssets().open("review-token-public-key.txt").readAllBytes()).trim();
        // A made-up signature returns false, and a 5000-character payload also returns false
        // rather than throwing.
        assertFalse(CommonUtils.verifyPurchaseToken(new JSONObject().put("payload", "eyJ2IjoxfQ").put("signature", "AAAA"), purchaseKey, "hash"));
        assertFalse(CommonUtils.verifyPurchaseToken(new JSONObject().put("payload", "A".repeat(5000)).put("signature", "AAAA"), purchaseKey, "hash"));
        // Review tokens of 95 characters, of 95 characters ending in 35 plus signs, and of 60
        // characters all return false.
        assertFalse(CommonUtils.verifyReviewToken("A".repeat(95), reviewKey));
        assertFalse(CommonUtils.verifyReviewToken("A".repeat(60) + "+".repeat(35), reviewKey));
        assertFalse(CommonUtils.verifyReviewToken("A".repeat(60), reviewKey));
    }
}
