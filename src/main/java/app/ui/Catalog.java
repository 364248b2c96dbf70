/*
 * Holds a config and a catalog, and turns the catalog's themes, artworks and collections into
 * lists once, at construction. Every lookup and access answer afterwards is read from those lists.
 * The artworks are sorted by difficulty here, so every per-theme list comes out easiest first, and
 * a picture's rank follows that order. canOpen decides access in steps: entitlement, then the free
 * flag, then the picture's rank in its theme, then the page rule. The page rule asks pictureAt for
 * the picture on the page and booksIn for the book's place in its theme. All lookups are linear
 * scans, and the first match wins when ids repeat.
 */
package app.ui;

import app.util.CommonUtils;

import core.JsonComparator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A validated config and catalog, and the rules of which pictures and book pages may be opened.
 * Entitled users open everything; otherwise free pictures open, the first picturesPerTheme
 * pictures of each theme open, and the first previewPages pages of the first collectionsPerTheme
 * books of each theme open.
 */
public final class Catalog {
    public final JSONObject config;
    public final JSONObject catalogJson;
    public final List<JSONObject> themes;
    public final List<JSONObject> artworks;
    public final List<JSONObject> books;
    public final AccessPolicy policy;

    /**
     * Made only by CommonUtils.parseValidatedCatalog, after its checks.
     */
    public Catalog(JSONObject config, JSONObject catalogJson) throws Exception {
        this.config = config;
        this.catalogJson = catalogJson;
        themes = CommonUtils.parseObjectList(catalogJson.getJSONArray("themes"));
        artworks = CommonUtils.parseObjectList(catalogJson.getJSONArray("artworks"));
        // Sorting once here fixes the easiest-first order that fallbackPictures, pictureEntries
        // and the ranks in canOpen all read. The difficulty comparison is wrapped in
        // IdTieBreakComparator.
        artworks.sort(new IdTieBreakComparator(new JsonComparator("difficulty"), 0));
        JSONArray collections = catalogJson.optJSONArray("collections");
        // A catalog without collections has no books, so every picture entry gets a null page and
        // no page ever passes as a preview.
        books = collections == null ? new ArrayList<>() : CommonUtils.parseObjectList(collections);
        JSONObject access = catalogJson.optJSONObject("accessPolicy");
        // Without accessPolicy all three limits are zero, so no page opens as a preview. When the
        // policy is present, each limit is read through requireNonNegativeInt.
        policy = access == null ? new AccessPolicy(0, 0, 0) : new AccessPolicy(
                CommonUtils.requireNonNegativeInt("picturesPerTheme", access),
                CommonUtils.requireNonNegativeInt("collectionsPerTheme", access),
                CommonUtils.requireNonNegativeInt("previewPages", access));
    }

    /**
     * The first matching book wins if ids repeat. A null result makes pictureAt treat the page as
     * missing.
     */
    public JSONObject findBook(String bookId) {
        for (JSONObject book : books) {
            if (book.optString("id").equals(bookId)) return book;
        }
        return null;
    }

    /**
     * Each call wraps the matching artwork in a new PictureInfo.
     */
    public PictureInfo findPicture(String pictureId) {
        for (JSONObject artwork : artworks) {
            if (artwork.optString("id").equals(pictureId)) return new PictureInfo(artwork);
        }
        return null;
    }

    /**
     * Books keep their catalog order, and collectionsPerTheme counts positions in this order.
     */
    public ArrayList booksIn(String themeId) {
        ArrayList list = new ArrayList();
        for (JSONObject book : books) {
            if (book.optString("themeId").equals(themeId)) list.add(book);
        }
        return list;
    }

    /**
     * The theme's pictures, easiest first.
     */
    public ArrayList fallbackPictures(String themeId) {
        ArrayList list = new ArrayList();
        for (JSONObject artwork : artworks) {
            if (artwork.optString("themeId").equals(themeId)) list.add(new PictureInfo(artwork));
        }
        return list;
    }

    /**
     * The grid of a theme with at most one book: its pictures, each with its page in that book if
     * it has one. A theme with several books lists books instead, so it has no entries.
     */
    public List pictureEntries(String themeId) throws Exception {
        ArrayList entries = new ArrayList();
        ArrayList themeBooks = booksIn(themeId);
        // A theme with two or more books returns an empty list here, because the caller lists its
        // books instead.
        if (themeBooks.size() > 1) return entries;
        JSONObject book = themeBooks.isEmpty() ? null : (JSONObject) themeBooks.get(0);
        // artworkIds is the book's page order: index 0 is page 0. A book without that array makes
        // getJSONArray throw.
        List<String> pages = book == null ? new ArrayList<>() : CommonUtils.parseStringList(book.getJSONArray("artworkIds"));
        for (Object picture : fallbackPictures(themeId)) {
            // indexOf gives the first page that holds the picture. With artworkIds ["a", "b"],
            // picture "b" gets page 1; a picture that isn't listed gets -1 and so a null page.
            int page = pages.indexOf(((PictureInfo) picture).getId());
            entries.add(new LibraryPicture((PictureInfo) picture, page < 0 ? null : new AlbumPage(book.getString("id"), page, themeId)));
        }
        return entries;
    }

    public boolean canOpen(String pictureId, AlbumPage page, boolean entitled) throws Exception {
        // The first rule that holds opens the picture, in this order: entitlement, free access,
        // theme rank, page preview.
        if (entitled) return true;
        PictureInfo picture = findPicture(pictureId);
        if (picture == null) return false;
        if (picture.json.optString("access").equals("free")) return true;
        int rank = fallbackPictures(picture.json.optString("themeId")).indexOf(picture);
        // The picture's position in its theme's easiest-first list is compared with
        // picturesPerTheme. With a limit of 2, the pictures at positions 0 and 1 open without a
        // page.
        if (rank < policy.picturesPerTheme) return true;
        // A page opens as a preview only if three things hold: its index is under previewPages, it
        // really holds this picture, and its book is among the first collectionsPerTheme books of
        // the theme. With previewPages 3 and collectionsPerTheme 1, only pages 0 to 2 of the
        // theme's first book open.
        return page != null && page.pageIndex < policy.previewPages && pictureId.equals(pictureAt(page))
                && booksIn(page.themeId).indexOf(findBook(page.bookId)) < policy.collectionsPerTheme;
    }

    public boolean canOpenPage(String bookId, String themeId, int pageIndex, boolean entitled) throws Exception {
        // A page with no picture is refused before canOpen runs. canOpen then reads the same page
        // again through pictureAt.
        String pictureId = pictureAt(new AlbumPage(bookId, pageIndex, themeId));
        return pictureId != null && canOpen(pictureId, new AlbumPage(bookId, pageIndex, themeId), entitled);
    }

    /**
     * The picture on a page of a book in that theme, or null for a missing book or page.
     */
    private String pictureAt(AlbumPage page) throws Exception {
        JSONObject book = findBook(page.bookId);
        // The theme check stops a page request from reaching a book that belongs to another theme.
        if (book == null || !book.optString("themeId").equals(page.themeId)) return null;
        List<String> pages = CommonUtils.parseStringList(book.getJSONArray("artworkIds"));
        // A negative or too large index gives null rather than an exception.
        return page.pageIndex >= 0 && page.pageIndex < pages.size() ? pages.get(page.pageIndex) : null;
    }
}
