package app.ui;

import checks.Checks;

import org.json.JSONObject;

/**
 * A grid entry: a picture or a book-cover card, with the album page it belongs to, if any.
 */
public final class GridEntry {

  public final PictureInfo picture;

  public final JSONObject book;

  public final AlbumPage context;

  /** Bits of `defaults` (1: picture, 2: book, 8: context) replace that argument with null. */
  public GridEntry(PictureInfo picture, JSONObject book, AlbumPage context, int defaults) {
    this.picture = (defaults & 1) != 0 ? null : picture;
    this.book = (defaults & 2) != 0 ? null : book;
    this.context = (defaults & 8) != 0 ? null : context;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof GridEntry)) {
      return false;
    }
    GridEntry that = (GridEntry) other;
    return Checks.equal(this.picture, that.picture) && Checks.equal(this.book, that.book) && Checks.equal(this.context, that.context);
  }

  @Override
  public final int hashCode() {
    // Only picture.json feeds the hash. A null picture or book hashes as 0.
    int result = (this.picture == null ? 0 : this.picture.json.hashCode()) * 31;
    result = (result + (this.book == null ? 0 : this.book.hashCode())) * 961;
    return result + (this.context == null ? 0 : this.context.hashCode());
  }

  @Override
  public final String toString() {
    // The heading is always printed as null.
    return "GridEntry(picture=" + this.picture + ", book=" + this.book + ", heading=null, context=" + this.context + ")";
  }
}
