/*
 * Immutable key for one page of a book within a theme. equals compares the book id, page index and
 * theme id, and hashCode mixes the same three fields, so the class can key hash maps.
 */
package app.ui;

import checks.Checks;

public final class AlbumPage {

    public final String bookId;
    public final int pageIndex;

    public final String themeId;

    public AlbumPage(String bookId, int pageIndex, String themeId) {
        this.bookId = bookId;
        this.pageIndex = pageIndex;
        this.themeId = themeId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AlbumPage)) {
            return false;
        }
        AlbumPage albumPage = (AlbumPage) obj;
        // Checks.equal is used on the two strings, so equals tolerates null ids, but hashCode
        // dereferences both and needs them non-null.
        if (!Checks.equal(this.bookId, albumPage.bookId)) {
            return false;
        }
        return this.pageIndex == albumPage.pageIndex && Checks.equal(this.themeId, albumPage.themeId);
    }

    @Override
    public final int hashCode() {
        return (((this.bookId.hashCode() * 31) + Integer.hashCode(this.pageIndex)) * 31) + this.themeId.hashCode();
    }

    @Override
    public final String toString() {
        return "AlbumPage(bookID=" + this.bookId + ", pageIndex=" + this.pageIndex + ", themeID=" + this.themeId + ')';
    }
}
