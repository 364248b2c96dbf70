/*
 * Pairs a picture with the album page it belongs to, or null, for the library list. Equality
 * compares both through Checks.equal.
 */
package app.ui;

import checks.Checks;

/**
 * A picture in the library list; `context` is the album page it belongs to, or null.
 */
public final class LibraryPicture {

  public final PictureInfo picture;

  public final AlbumPage context;

  public LibraryPicture(PictureInfo picture, AlbumPage context) {
    this.picture = picture;
    this.context = context;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof LibraryPicture)) {
      return false;
    }
    LibraryPicture that = (LibraryPicture) other;
    if (!Checks.equal(this.picture, that.picture)) {
      return false;
    }
    if (!Checks.equal(this.context, that.context)) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    // The hash uses picture.json rather than picture itself, so picture must be non-null here. A
    // null context adds 0.
    int result = this.picture.json.hashCode() * 31;
    AlbumPage page = this.context;
    return result + (page == null ? 0 : page.hashCode());
  }

  @Override
  public final String toString() {
    return "LibraryPicture(picture=" + this.picture + ", context=" + this.context + ")";
  }
}
