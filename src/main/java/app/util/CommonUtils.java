/*
 * Static helpers shared across the app: rounded drawable builders, JSON array readers, range and
 * clamp utilities, stream and file readers, RecyclerView scrollbar arithmetic and edge-effect
 * wrappers. Two validators build on these helpers: one checks a content config with its catalog
 * and wraps them into a Catalog, and the other checks a saved drawing document and maps it into a
 * DrawingState. Both walk JSON arrays by index through rangeUntil and the parseObjectList or
 * parseStringList readers. Each rejected rule calls Preconditions.fail, and other exceptions are
 * rethrown unchanged through sneakyThrow. The two token verifiers instead turn every failure into
 * a false result. The only shared state is two public static fields, and closeSuppressing reads
 * one of them.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.LinearLayout;

import app.ui.AlbumPage;
import app.ui.Catalog;
import app.ui.DrawingState;
import app.ui.InkPoint;
import app.ui.InkStroke;
import app.ui.ResourceFetcher;

import checks.Preconditions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import checks.Checks;

import collections.CollectionUtils;
import collections.EmptyItems;

import ranges.IntRange;
import ranges.IntRangeIterator;

import text.Charsets;
import types.Failure;

/**
 * Declared abstract and holding only static members, so it is used through the class and never
 * instantiated directly.
 */
public abstract class CommonUtils {
    // Shared validation rules and small helpers used across the app.
    public static long baseTimestamp;
    /**
     * Read by closeSuppressing below API 19 to call addSuppressed through reflection; while it is
     * null, close failures on those platforms are dropped.
     */
    public static Method addSuppressedMethod;

    /**
     * Create a rounded drawable with an optional border.
     *
     * Input: Context for resources, fill color, corner radius in dp, and optional border color.
     * Output: GradientDrawable with rounded corners and optional 2dp stroke.
     * The border is skipped when the color value is 0.
     */
    public static final GradientDrawable buildRoundedBox(Context context, int fillColor, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // The radius is converted with dpToPx, so 24dp at density 2.0 becomes a 48px corner
        // radius.
        drawable.setCornerRadius((float) dpToPx(context, radiusDp));
        // The border width is a fixed 2dp, converted the same way, so at density 3.0 it is 6px.
        if (strokeColor != 0) drawable.setStroke(dpToPx(context, 2), strokeColor);
        return drawable;
    }

    /**
     * Build a rounded box, replacing the values whose bit is set in the mask with defaults
     * (1: white fill, 2: 24dp radius, 4: no stroke).
     */
    public static GradientDrawable buildRoundedBoxWithDefaults(Context context, int fillColor, int radiusDp, int strokeColor, int defaultsMask) {
        // Each bit is tested on its own; for example, mask 5 (1 and 4) forces a white fill and no
        // border but keeps the given radius.
        boolean useDefaultFill = (defaultsMask & 1) != 0;
        boolean useDefaultRadius = (defaultsMask & 2) != 0;
        boolean useDefaultStroke = (defaultsMask & 4) != 0;
        int finalFill = useDefaultFill ? Color.WHITE : fillColor;
        int finalRadius = useDefaultRadius ? 24 : radiusDp;
        // A default stroke of 0 makes buildRoundedBox skip setStroke, so the box has no border at
        // all.
        int finalStroke = useDefaultStroke ? 0 : strokeColor;
        return buildRoundedBox(context, finalFill, finalRadius, finalStroke);
    }

    /**
     * Read every element of a JSON array as a string.
     */
    public static final ArrayList<String> parseStringList(JSONArray source) throws JSONException {
        // Indices come from rangeUntil(0, length), so an empty array returns an empty list on the
        // first pass of the loop.
        IntRange indices = rangeUntil(0, source.length());
        ArrayList<String> list = new ArrayList<>(CollectionUtils.sizeHint(indices));
        Iterator iterator = indices.iterator();
        while (true) {
            // The iterator is cast to IntRangeIterator so the loop can test its hasNext field and
            // take plain ints from nextInt.
            IntRangeIterator indexIterator = (IntRangeIterator) iterator;
            if (!indexIterator.hasNext) {
                return list;
            }
            // A JSONException from getString is not caught here and reaches the caller, so one bad
            // element fails the whole read.
            list.add(source.getString(indexIterator.nextInt()));
        }
    }

    /**
     * Rethrow the exception held by a failed result; other values are ignored.
     */
    public static final void throwOnFailure(Object result) {
        // The exception held by a Failure is rethrown through sneakyThrow, so checked exceptions
        // escape without a throws clause on this method.
        if (result instanceof Failure) {
            throw sneakyThrow(((Failure) result).exception);
        }
    }

    /**
     * Range from start up to, but not including, end.
     */
    public static IntRange rangeUntil(int start, int end) {
        // end - 1 would wrap around at Integer.MIN_VALUE, so that case returns the preset
        // IntRange.EMPTY. Otherwise rangeUntil(0, 3) covers 0, 1 and 2, and rangeUntil(0, 0) is empty.
        if (end <= Integer.MIN_VALUE) {
            return IntRange.EMPTY;
        }
        return new IntRange(start, end - 1, 1);
    }

    // Validate the content config and its catalog and wrap them into a Catalog.
    public static Catalog parseValidatedCatalog(JSONObject config, JSONObject catalog) {
        // Each rule below calls Preconditions.fail, and its return null runs only if that call
        // returns normally. A missing or mistyped key throws JSONException, which the catch at the
        // end rethrows unchanged.
        try {
            // Both documents must declare schemaVersion exactly 1, checked config first and then
            // catalog.
            int schemaVersion = config.getInt("schemaVersion");
            if (schemaVersion != 1) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            int catalogVersion = catalog.getInt("schemaVersion");
            if (catalogVersion != 1) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            String id = config.getString("revision");
            String otherId = catalog.getString("revision");
            // The config and the catalog must carry the same revision.
            if (!Checks.equal(id, otherId)) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            // accessPolicy is optional: an absent key or JSON null skips these checks. When it is
            // present, all three counts must be whole non-negative ints, or requireNonNegativeInt
            // throws IllegalArgumentException.
            if (catalog.has("accessPolicy") && !catalog.isNull("accessPolicy")) {
                JSONObject accessPolicy = catalog.getJSONObject("accessPolicy");
                requireNonNegativeInt("picturesPerTheme", accessPolicy);
                requireNonNegativeInt("collectionsPerTheme", accessPolicy);
                requireNonNegativeInt("previewPages", accessPolicy);
            }
            JSONObject content = config.getJSONObject("content");
            String catalogUrl = content.getString("catalogURL");
            // The value returned by validateUri is not kept here, so this line only applies the
            // checks that validateUri itself performs to catalogURL.
            ResourceFetcher.validateUri(catalogUrl);
            JSONArray themesJson = catalog.getJSONArray("themes");
            List<JSONObject> themeObjects = parseObjectList(themesJson);
            List<String> themeIds = new ArrayList<>(CollectionUtils.sizeHint(themeObjects));
            Iterator<JSONObject> iterator = themeObjects.iterator();
            while (iterator.hasNext()) {
                themeIds.add(iterator.next().getString("id"));
            }
            // At least one theme is required and theme ids must be unique. Comparing the list size
            // with its set size finds duplicates; for example, ids [a, b, a] give 3 against 2 and
            // fail.
            if (themeIds.isEmpty() || CollectionUtils.toSet(themeIds).size() != themeIds.size()) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            JSONArray imagesJson = catalog.getJSONArray("artworks");
            List<JSONObject> imageObjects = parseObjectList(imagesJson);
            List<String> imageIds = new ArrayList<>(CollectionUtils.sizeHint(imageObjects));
            Iterator<JSONObject> imageIterator = imageObjects.iterator();
            while (imageIterator.hasNext()) {
                imageIds.add(imageIterator.next().getString("id"));
            }
            // Artwork ids must be unique as well, but an empty artworks array passes this check.
            if (imageIds.size() != CollectionUtils.toSet(imageIds).size()) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            Iterator<JSONObject> artworkIterator = imageObjects.iterator();
            while (artworkIterator.hasNext()) {
                JSONObject artwork = artworkIterator.next();
                String themeId = artwork.getString("themeId");
                // themeIds is a List, so contains scans it linearly; each artwork must name a
                // theme declared above.
                if (!themeIds.contains(themeId)) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
                JSONObject title = artwork.getJSONObject("title");
                String englishTitle = title.getString("en");
                // The English title needs at least one character that isWhitespaceChar rejects, so
                // a title made only of spaces or no-break spaces fails.
                boolean hasVisibleTitle = false;
                int index = 0;
                while (true) {
                    if (index >= englishTitle.length()) break;
                    char ch = englishTitle.charAt(index);
                    if (!isWhitespaceChar(ch)) {
                        hasVisibleTitle = true;
                        break;
                    }
                    index++;
                }
                if (!hasVisibleTitle) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
                int difficulty = artwork.getInt("difficulty");
                // Accepted difficulty values are 1, 2 and 3.
                if (difficulty < 1 || difficulty >= 4) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
                List allowedAccess = CollectionUtils.listOf(new String[]{"free", "pro"});
                String access = artwork.getString("access");
                if (!allowedAccess.contains(access)) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
                List<String> assetKeys = (List<String>) CollectionUtils.listOf(new String[]{"image", "thumbnail"});
                Iterator<String> assetIt = assetKeys.iterator();
                while (assetIt.hasNext()) {
                    String key = assetIt.next();
                    JSONObject asset = artwork.getJSONObject(key);
                    String url = asset.getString("url");
                    // Both image and thumbnail must be present, and each URL path must equal a
                    // slash plus the asset key; for example, key a/b.png requires path /a/b.png.
                    if (!Checks.equal(ResourceFetcher.validateUri(url).getPath(), "/" + asset.getString("key"))) {
                        Preconditions.fail("Failed requirement.");
                        return null;
                    }
                    int width = asset.getInt("width");
                    // Width and height must each lie between 1 and 8192 inclusive.
                    if (width < 1 || width >= 8193) {
                        Preconditions.fail("Failed requirement.");
                        return null;
                    }
                    int height = asset.getInt("height");
                    if (height < 1 || height >= 8193) {
                        Preconditions.fail("Failed requirement.");
                        return null;
                    }
                }
            }
            List<JSONObject> collectionObjects = null;
            // optJSONArray returns null when collections is absent or not an array.
            // EmptyItems.INSTANCE then stands in, and the collection loops below make no checks.
            JSONArray collectionsJson = catalog.optJSONArray("collections");
            if (collectionsJson != null) {
                collectionObjects = parseObjectList(collectionsJson);
            }
            List<JSONObject> collections = collectionObjects == null ? (List<JSONObject>) EmptyItems.INSTANCE : collectionObjects;
            List<String> collectionIds = new ArrayList<>(CollectionUtils.sizeHint(collections));
            Iterator<JSONObject> collectionIterator = collections.iterator();
            while (collectionIterator.hasNext()) {
                collectionIds.add(collectionIterator.next().getString("id"));
            }
            // Duplicate collection ids fail by the same size comparison of the list against its
            // set.
            if (CollectionUtils.toSet(collectionIds).size() != collections.size()) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            Iterator<JSONObject> collectionIt = collections.iterator();
            while (collectionIt.hasNext()) {
                JSONObject collection = collectionIt.next();
                String themeId = collection.getString("themeId");
                if (!themeIds.contains(themeId)) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
                // A collection's kind must be album, reference or lesson, and its themeId must
                // name a declared theme.
                List allowedKinds = CollectionUtils.listOf(new String[]{"album", "reference", "lesson"});
                String kind = collection.getString("kind");
                if (!allowedKinds.contains(kind)) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
                JSONArray artworkIdsJson = collection.getJSONArray("artworkIds");
                List<String> artworkIds = parseStringList(artworkIdsJson);
                // A collection with an empty artworkIds array is accepted; only non-empty ones
                // have their ids checked against the artwork list.
                if (artworkIds.isEmpty()) {
                    continue;
                }
                Iterator<String> artworkIdIt = artworkIds.iterator();
                while (artworkIdIt.hasNext()) {
                    String artworkId = artworkIdIt.next();
                    // Every referenced artwork id must exist among the catalog artworks.
                    if (!imageIds.contains(artworkId)) {
                        Preconditions.fail("Failed requirement.");
                        return null;
                    }
                }
            }
            // Catalog receives the original config and catalog objects; the id lists built above
            // are used only for validation.
            return new Catalog(config, catalog);
        } catch (Throwable th) {
            // The catch rethrows whatever was thrown, JSONException included, without wrapping it.
            throw sneakyThrow(th);
        }
    }

    // Verify a locally bundled purchase token before granting access.
    //
    // Input: Token object with Base64url payload and signature, Base64 X.509 RSA public key,
    // and the expected token hash.
    // Output: True only when the signature verifies and the payload grants this app's product.
    // Any parse failure, signature failure, or validation failure returns false.
    public static boolean verifyPurchaseToken(JSONObject token, String publicKeyBase64, String expectedTokenHash) {
        try {
            String payloadBase64 = token.getString("payload");
            // Payload text longer than 4096 characters is rejected before any decoding; the throw
            // at the end is caught below and becomes false.
            if (payloadBase64.length() <= 4096) {
                byte[] payloadBytes = Base64.decode(payloadBase64, 10);
                String signatureBase64 = token.getString("signature");
                byte[] signatureBytes = Base64.decode(signatureBase64, 10);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                byte[] publicKeyBytes = Base64.decode(publicKeyBase64, 0);
                // The key bytes must be an X.509 encoded RSA public key; if generatePublic throws,
                // the catch returns false.
                PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                Signature signatureVerifier = Signature.getInstance("SHA256withRSA");
                signatureVerifier.initVerify(publicKey);
                signatureVerifier.update(payloadBytes);
                // The signature covers the raw decoded payload bytes, so verification happens
                // before those bytes are parsed as JSON.
                boolean signatureValid = signatureVerifier.verify(signatureBytes);
                if (signatureValid) {
                    JSONObject payload = new JSONObject(new String(payloadBytes, Charsets.UTF_8));
                    // Every field must match exactly: version 1, the fixed audience, product and
                    // channel strings, and the caller's expectedTokenHash. A missing key throws
                    // JSONException, which also ends in false.
                    if (payload.getInt("v") == 1 && Checks.equal(payload.getString("aud"), "com.briletra.app") && Checks.equal(payload.getString("product"), "com.briletra.app.inapp") && Checks.equal(payload.getString("channel"), "stripe") && Checks.equal(payload.getString("tokenHash"), expectedTokenHash)) {
                        // Even a fully matching payload grants access only when its granted flag
                        // is true.
                        boolean granted = payload.getBoolean("granted");
                        return granted;
                    }
                    return false;
                }
                // A failed signature check throws here only to reach the catch, which returns
                // false.
                throw new IllegalArgumentException("Failed requirement.");
            }
            throw new IllegalArgumentException("Failed requirement.");
        } catch (Throwable th) {
            return false;
        }
    }

    // Verify the locally bundled review Pro token before granting access.
    //
    // Input: Raw Base64url review token plus Base64 X.509 EC public key.
    // Output: True when the token is a valid signature over the review message.
    // Parse and crypto failures return false.
    public static boolean verifyReviewToken(String token, String publicKeyBase64) {
        try {
            // The token must be 90 to 100 characters long; any other length is rejected before any
            // key is loaded.
            boolean validLength = token.length() >= 90 && token.length() < 101;
            if (validLength) {
                // Only letters, digits, underscore and hyphen may appear, so tokens containing
                // plus, slash or equals signs fail the match.
                Pattern pattern = Pattern.compile("[A-Za-z0-9_-]+");
                Matcher matcher = pattern.matcher(token);
                if (!matcher.matches()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                byte[] publicKeyBytes = Base64.decode(publicKeyBase64, 0);
                PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initVerify(publicKey);
                // The signed message is a fixed constant, so any token that is a valid signature
                // over it passes, whoever presents it.
                String message = "Kids Easy Draw|com.briletra.app|review-pro|1";
                byte[] messageBytes = message.getBytes(Charsets.UTF_8);
                signature.update(messageBytes);
                byte[] tokenBytes = Base64.decode(token, 10);
                boolean verified = signature.verify(tokenBytes);
                return verified;
            }
            throw new IllegalArgumentException("Failed requirement.");
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Checks a half-open range. Bound errors are reported before order errors, so (2, 5, 4) throws
     * IndexOutOfBoundsException and (3, 1, 4) throws IllegalArgumentException, while fromIndex
     * equal to toIndex is accepted.
     */
    public static void checkRangeBounds(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Close the given closeable. When a primary failure is given, an exception thrown by close
     * is attached to it as suppressed instead of being thrown.
     */
    public static final void closeSuppressing(Closeable closeable, Throwable cause) {
        // Without a primary failure, a close exception is not caught inside and leaves through the
        // outer catch; with one, a close exception never replaces it.
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable closeFailure) {
                    // Skips the case where both are the same object, because
                    // Throwable.addSuppressed rejects suppressing itself.
                    if (cause != closeFailure) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // Older platforms: addSuppressed is reached through reflection.
                            Method addSuppressed = addSuppressedMethod;
                            if (addSuppressed != null) {
                                addSuppressed.invoke(cause, closeFailure);
                            }
                            // On older platforms the method returns after the reflective attempt,
                            // so the direct call below runs only from API 19 on.
                            return;
                        }
                        cause.addSuppressed(closeFailure);
                    }
                }
            }
        } catch (Throwable th) {
            // Errors from the reflective invoke, and close failures when no cause was given, are
            // rethrown unchanged here.
            throw sneakyThrow(th);
        }
    }

    /**
     * Clamp a float inside an inclusive range.
     *
     * Throws when the requested range is empty.
     */
    public static float coerceFloatInRange(float value, float minValue, float maxValue) {
        if (minValue > maxValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maxValue + " is less than minimum " + minValue + '.');
        }
        // NaN fails both comparisons and is returned as it is. For example, (5, 1, 3) gives 3 and
        // (0.5, 1, 3) gives 1.
        return value < minValue ? minValue : value > maxValue ? maxValue : value;
    }

    /**
     * Clamp an integer inside an inclusive range.
     *
     * Throws when the requested range is empty.
     */
    public static int coerceIntInRange(int value, int minValue, int maxValue) {
        if (minValue > maxValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maxValue + " is less than minimum " + minValue + '.');
        }
        // For example, (-4, 0, 10) gives 0, and equal bounds always return that single value.
        return value < minValue ? minValue : value > maxValue ? maxValue : value;
    }

    /**
     * Compare two nullable comparable values with null sorted first.
     */
    public static int compareNullable(Comparable left, Comparable right) {
        // The identity test also covers both values being null; otherwise (null, a) returns -1 and
        // (a, null) returns 1.
        if (left == right) return 0;
        if (left == null) return -1;
        if (right == null) return 1;
        return left.compareTo(right);
    }

    // Scrollbar extent: item count between the two views, or their pixel span when smooth.
    public static int countItemsBetween(RecyclerView.State state, OrientationHelper helper, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbar) {
        // An empty layout, an empty adapter or a missing edge view gives 0.
        if (layoutManager.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
            if (!smoothScrollbar) {
                // The result is the absolute difference of the two views' positions, plus one; for
                // example, 3 and 7 give 5.
                return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
            }
            // Decorated edges include item decorations and margins, so the span runs from the
            // outer start of the start view to the outer end of the end view.
            int measuredValue = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild);
            int itemSpan = helper.getTotalSpace();
            // The smooth span is capped at helper.getTotalSpace().
            return Math.min(itemSpan, measuredValue);
        }
        return 0;
    }

    // Scrollbar offset: items before the visible ones, scaled to pixels when smooth.
    public static int computeDistributedOffset(RecyclerView.State state, OrientationHelper helper, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbar, boolean reverseLayout) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        // min and max order the two positions, because the start and end views may arrive in
        // either order.
        int minPosition = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        int endPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        // In reverse layout the offset counts from the far end. For example, with state.getItemCount() of 20
        // and a larger value of 12, the offset is 20 - 12 - 1 = 7. Both forms are floored at 0.
        int contentOffset = reverseLayout ? Math.max(0, (state.getItemCount() - endPosition) - 1) : Math.max(0, minPosition);
        if (!smoothScrollbar) {
            return contentOffset;
        }
        // Average pixels per visible item; for example, 500px across positions 3 to 7 gives 500 /
        // 5 = 100.
        float pixelsPerItem = (float) Math.abs(helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)) / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1);
        // Adds how far the start view's edge sits before the padded start; for example, start
        // padding 0 and a decorated start of -30 add 30.
        int alignmentOffset = helper.getStartAfterPadding() - helper.getDecoratedStart(startChild);
        // For example, contentOffset 3 at 100px per item with an alignment of 30 gives round(330)
        // = 330.
        return Math.round(contentOffset * pixelsPerItem + alignmentOffset);
    }

    // Scrollbar range: item count, or estimated total pixels when smooth.
    public static int computeItemSpan(RecyclerView.State state, OrientationHelper helper, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbar) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }
        if (!smoothScrollbar) {
            return state.getItemCount();
        }
        // The average pixels per item uses the same visible-run division as
        // computeDistributedOffset, so the two results stay on the same scale.
        float averageItemSpan = (float) (helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)) / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1);
        // For example, 100px per item times a state.getItemCount() of 20 gives 2000; the fraction is
        // truncated.
        return (int) (averageItemSpan * state.getItemCount());
    }

    /**
     * Copy every byte from an input stream to an output stream without closing either side.
     */
    public static void copyStream(InputStream source, OutputStream out) throws IOException {
        // A read of 0 bytes writes nothing and loops again; only a negative result, the end of the
        // stream, stops the copy.
        byte[] buffer = new byte[8192];
        int bytesRead = source.read(buffer);
        while (bytesRead >= 0) {
            out.write(buffer, 0, bytesRead);
            bytesRead = source.read(buffer);
        }
    }

    // Validate persisted artwork state and map it into the editor model.
    public static DrawingState parseArtworkDocument(JSONObject stateDoc) {
        // The error handling follows the same pattern as parseValidatedCatalog: rejected rules
        // call Preconditions.fail, and other exceptions are rethrown unchanged.
        try {
            int schemaVersion = stateDoc.getInt("schemaVersion");
            if (schemaVersion != 1) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            DrawingState model = new DrawingState();
            model.width = (float) stateDoc.getDouble("width");
            model.height = (float) stateDoc.getDouble("height");
            // Math.abs(x) <= Float.MAX_VALUE is false for NaN and both infinities, so this is a
            // finiteness test. Doubles beyond float range become infinity when cast and fail here.
            if (!(Math.abs(model.width) <= Float.MAX_VALUE) || !(Math.abs(model.height) <= Float.MAX_VALUE)) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            float canvasWidth = model.width;
            // width must be within 100 to 4096 and height within 0 to 8192, both inclusive.
            if (100.0f > canvasWidth || canvasWidth > 4096.0f || 0.0f > model.height || model.height > 8192.0f) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            // brush and previousBrush both default to crayon; eraser is allowed for brush but not
            // for previousBrush.
            String rawBrush = stateDoc.optString("brush", "crayon");
            model.brush = rawBrush;
            String rawTool = stateDoc.optString("previousBrush", "crayon");
            model.tool = rawTool;
            if (!CollectionUtils.listOf(new String[]{"crayon", "pencil", "pen", "watercolor", "eraser"}).contains(model.brush)) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            if (!CollectionUtils.listOf(new String[]{"crayon", "pencil", "pen", "watercolor"}).contains(model.tool)) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            model.color = stateDoc.getInt("color");
            // strokeWidth is clamped, not rejected, so 250 becomes 100 and 0 becomes 1.
            model.brushSize = coerceFloatInRange((float) stateDoc.getDouble("strokeWidth"), 1.0f, 100.0f);
            // optString without a fallback returns an empty string for an absent key, and the
            // length checks below treat empty as unset.
            String referenceUrl = stateDoc.optString("referenceURL");
            model.referenceUrl = referenceUrl;
            String artworkId = stateDoc.optString("referenceID", "first-egg");
            model.artworkId = artworkId;
            String photoPath = stateDoc.optString("referenceFile");
            model.photoPath = photoPath;
            JSONObject context = stateDoc.optJSONObject("referenceContext");
            // referenceContext is optional, but when it is present, bookID, pageIndex and themeID
            // are all required.
            if (context != null) {
                String bookId = context.getString("bookID");
                int pageIndex = context.getInt("pageIndex");
                String themeId = context.getString("themeID");
                model.bookPage = new AlbumPage(bookId, pageIndex, themeId);
            } else {
                model.bookPage = null;
            }
            // referenceURL is validated only when it is non-empty.
            if (model.referenceUrl.length() > 0) ResourceFetcher.validateUri(model.referenceUrl);
            if (model.photoPath.length() != 0) {
                // referenceFile must be a bare name of letters, digits and hyphens ending in .png,
                // so a name with a path separator or a dot elsewhere fails.
                Pattern pngName = Pattern.compile("[a-zA-Z0-9-]+\\.png");
                String fileName = model.photoPath;
                Matcher matcher = pngName.matcher(fileName);
                if (!matcher.matches()) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
            }
            // placement defaults to background and must be background, corner or hidden.
            String placement = stateDoc.optString("placement", "background");
            model.layer = placement;
            if (!CollectionUtils.listOf(new String[]{"background", "corner", "hidden"}).contains(model.layer)) {
                Preconditions.fail("Failed requirement.");
                return null;
            }
            model.cornerX = (float) stateDoc.optDouble("cornerX", 16.0d);
            model.cornerY = (float) stateDoc.optDouble("cornerY", 70.0d);
            model.cornerSide = (float) stateDoc.optDouble("cornerSide", 130.0d);
            // Opacity and zoom are clamped; for example, opacity 0 becomes 0.05 and zoom 10
            // becomes 6.
            model.opacity = coerceFloatInRange((float) stateDoc.optDouble("opacity", 0.25d), 0.05f, 1.0f);
            model.zoom = coerceFloatInRange((float) stateDoc.optDouble("zoom", 1.0d), 1.0f, 6.0f);
            model.offsetX = (float) stateDoc.optDouble("panX", 0.0d);
            model.offsetY = (float) stateDoc.optDouble("panY", 0.0d);
            // This runs after clamping because coerceFloatInRange passes NaN through unchanged, so
            // opacity and zoom still need the finite check.
            List blendMode = CollectionUtils.listOf(new Float[]{model.cornerX, model.cornerY, model.cornerSide, model.opacity, model.zoom, model.offsetX, model.offsetY});
            Iterator blendIterator = blendMode.iterator();
            while (true) {
                if (!blendIterator.hasNext()) break;
                Number number = (Number) blendIterator.next();
                float numberValue = number.floatValue();
                if (!(Math.abs(numberValue) <= Float.MAX_VALUE)) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
            }
            // strokes is required even when empty, so a document without the key throws
            // JSONException.
            JSONArray sections = stateDoc.getJSONArray("strokes");
            List<JSONObject> drawings = parseObjectList(sections);
            List<InkStroke> sketchPages = new ArrayList<>(CollectionUtils.sizeHint(drawings));
            Iterator<JSONObject> drawingIterator = drawings.iterator();
            while (true) {
                if (!drawingIterator.hasNext()) {
                    break;
                }
                JSONObject drawing = drawingIterator.next();
                JSONArray points = drawing.getJSONArray("points");
                IntRange pointIndices = rangeUntil(0, points.length());
                List<InkPoint> parsedPoints = new ArrayList<>(CollectionUtils.sizeHint(pointIndices));
                Iterator pointIterator = pointIndices.iterator();
                while (true) {
                    IntRangeIterator indexIterator = (IntRangeIterator) pointIterator;
                    if (!indexIterator.hasNext) {
                        break;
                    }
                    // Each point is an array [x, y, pressure]. Pressure falls back to 1.0 when the
                    // third entry is missing, so [10, 20] becomes (10, 20, 1.0).
                    JSONArray point = points.getJSONArray(indexIterator.nextInt());
                    double d0 = point.getDouble(0);
                    double d1 = point.getDouble(1);
                    parsedPoints.add(new InkPoint((float) d0, (float) d1, (float) point.optDouble(2, 1.0d)));
                }
                // x and y must be finite and strictly within ±100000, and pressure must be finite.
                // A stroke with no points skips these checks and is kept.
                if (!parsedPoints.isEmpty()) {
                    List<InkPoint> copy = parsedPoints;
                    for (InkPoint point : copy) {
                        float pointX = point.x;
                        float pointY = point.y;
                        if (!(Math.abs(pointX) <= Float.MAX_VALUE)
                                || !(Math.abs(pointY) <= Float.MAX_VALUE)
                                || !(Math.abs(point.x) < 100000.0f)
                                || !(Math.abs(pointY) < 100000.0f)
                                || !(Math.abs(point.pressure) <= Float.MAX_VALUE)) {
                            Preconditions.fail("Failed requirement.");
                            return null;
                        }
                    }
                }
                String kind = drawing.getString("brush");
                // Stroke brushes accept clear in addition to the editor brushes.
                if (!CollectionUtils.listOf(new String[]{"crayon", "pencil", "pen", "watercolor", "eraser", "clear"}).contains(kind)) {
                    Preconditions.fail("Failed requirement.");
                    return null;
                }
                int colorValue = drawing.getInt("color");
                // Stroke width is clamped to 1 through 180, a wider limit than the editor's 100.
                float width = coerceFloatInRange((float) drawing.getDouble("width"), 1.0f, 180.0f);
                // seed is required for every stroke, and getLong throws when it is absent or not a
                // number.
                long seed = drawing.getLong("seed");
                sketchPages.add(new InkStroke(kind, colorValue, width, parsedPoints, seed));
            }
            // Strokes are added to the model only after every stroke has passed, and the model is
            // returned only then.
            model.strokes.addAll(sketchPages);
            return model;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Read a required non-negative integer of the catalog access policy.
     *
     * Throws IllegalArgumentException for non-numeric, non-integer, negative, or too-large values.
     */
    public static final int requireNonNegativeInt(String key, JSONObject policy) throws JSONException {
        // get throws JSONException when the key is missing, so an absent field fails before the
        // type test.
        Object it = policy.get(key);
        if (it instanceof Number) {
            Number number = (Number) it;
            // Only finite, non-negative numbers up to Integer.MAX_VALUE that equal their int
            // conversion pass. For example, 3.0 gives 3, while 2.5, -1 and the string "3" all
            // throw.
            if (Math.abs(number.doubleValue()) <= Double.MAX_VALUE && number.doubleValue() >= 0.0
                    && number.doubleValue() <= 2.147483647E09 && number.doubleValue() == number.intValue()) {
                return number.intValue();
            }
        }
        throw new IllegalArgumentException("Invalid access policy: ".concat(key));
    }

    /**
     * Convert a dp value to pixels using the display density, rounded to the nearest integer.
     */
    public static final int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest for non-negative values; for example,
        // 10dp at density 2.625 gives 26.25 + 0.5, which becomes 26.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Current overscroll distance of the edge effect; always 0 before API 31.
     */
    public static float getEdgeDistance(EdgeEffect edgeEffect) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? edgeEffect.getDistance() : 0.0f;
    }

    /**
     * True when the character is Unicode whitespace or a space separator.
     */
    public static boolean isWhitespaceChar(char value) {
        // isSpaceChar adds no-break spaces such as U+00A0, which Character.isWhitespace excludes.
        return Character.isWhitespace(value) || Character.isSpaceChar(value);
    }

    /**
     * Pass an edge pull to the edge effect.
     *
     * Output: The consumed distance on API 31+, otherwise the given delta.
     */
    public static float onEdgePull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return edgeEffect.onPullDistance(
                    deltaDistance,
                    displacement
            );
        }

        // Before API 31, onPull returns nothing, so the whole delta is reported as consumed.
        edgeEffect.onPull(deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * Hash table capacity needed to hold the given number of entries at a 0.75 load factor.
     */
    public static int growCapacity(int capacity) {
        // Negative input is returned unchanged, and counts below 3 get one extra slot, so 2 gives
        // 3.
        if (capacity < 0) {
            return capacity;
        }
        if (capacity < 3) {
            return capacity + 1;
        }
        if (capacity < 1073741824) {
            // For example, 12 gives 12 / 0.75 + 1 = 17. From 2^30 on, the result is capped at
            // Integer.MAX_VALUE.
            return (int) (capacity / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Read an entire file into memory.
     *
     * Throws IOException for read failures and OutOfMemoryError for files above the int range.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        // failure holds the primary exception, so closeSuppressing in the finally block attaches a
        // close error to it instead of letting that error replace it.
        Throwable failure = null;

        try {
            // The length is only a starting size; the code below handles a file that shrinks or
            // grows while it is being read.
            long length = file.length();
            if (length > Integer.MAX_VALUE) {
                throw new OutOfMemoryError("File " + file + " is too big (" + length + " bytes) to fit in memory.");
            }

            int size = (int) length;
            byte[] bytes = new byte[size];
            int remaining = size;
            int offset = 0;
            while (remaining > 0) {
                int read = fis.read(bytes, offset, remaining);
                if (read < 0) {
                    break;
                }

                remaining -= read;
                offset += read;
            }

            // remaining above 0 means the stream ended early, and copyOf trims the array; for
            // example, size 100 with 60 bytes read returns 60 bytes.
            if (remaining > 0) {
                bytes = Arrays.copyOf(bytes, offset);
            } else {
                // The file grew after its length was taken: read the rest as well.
                int extraByte = fis.read();
                if (extraByte != -1) {
                    // The buffer starts at 8193 bytes to hold the probe byte plus one full
                    // 8192-byte copyStream block.
                    ByteArrayOutputStream extra = new ByteArrayOutputStream(8193);
                    extra.write(extraByte);
                    copyStream(fis, extra);
                    int newResultSize = extra.size() + size;
                    // A negative sum means the int addition overflowed because the combined size
                    // is beyond Integer.MAX_VALUE.
                    if (newResultSize < 0) {
                        throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                    }

                    byte[] extraBytes = extra.toByteArray();
                    bytes = Arrays.copyOf(bytes, newResultSize);
                    // The extra bytes go directly after the first size bytes, filling the enlarged
                    // array.
                    System.arraycopy(extraBytes, 0, bytes, size, extra.size());
                }
            }

            return bytes;
        } catch (Throwable th) {
            failure = th;
            throw th;
        } finally {
            closeSuppressing(fis, failure);
        }
    }

    /**
     * Read every element of a JSON array as a JSONObject.
     */
    public static final ArrayList<JSONObject> parseObjectList(JSONArray source) throws JSONException {
        IntRange indices = rangeUntil(0, source.length());
        ArrayList<JSONObject> list = new ArrayList<>(CollectionUtils.sizeHint(indices));
        Iterator iterator = indices.iterator();
        while (true) {
            IntRangeIterator indexIterator = (IntRangeIterator) iterator;
            if (!indexIterator.hasNext) {
                return list;
            }
            // getJSONObject throws JSONException for any element that is not an object, so one bad
            // element fails the whole read.
            list.add(source.getJSONObject(indexIterator.nextInt()));
        }
    }

    /**
     * Read an entire input stream into memory.
     */
    public static final byte[] readAllBytes(InputStream inputStream) throws IOException {
        // available() is only an estimate used for the starting capacity, which is never below
        // 8192; the buffer grows as needed.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        copyStream(inputStream, output);
        byte[] byteArray = output.toByteArray();
        return byteArray;
    }

    /**
     * Read all remaining text from a reader.
     */
    public static final String readAllText(BufferedReader bufferedReader) {
        try {
            StringWriter buffer = new StringWriter();
            char[] charArray = new char[8192];
            // Reads until read returns -1. An IOException is rethrown unchanged through
            // sneakyThrow, though this method declares no checked exception.
            int charsRead = bufferedReader.read(charArray);
            while (charsRead >= 0) {
                buffer.write(charArray, 0, charsRead);
                charsRead = bufferedReader.read(charArray);
            }
            String output = buffer.toString();
            return output;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), so the compiler
        // treats that branch as ended.
        throw (T) thrown;
    }
}
