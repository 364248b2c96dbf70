/*
 * Immutable value holding three integer limits: pictures per theme, collections per theme and
 * preview pages. Equality, hashing and the text form all cover the three fields, so two policies
 * with the same numbers are interchangeable in comparisons and as map keys.
 */
package app.ui;

public final class AccessPolicy {

    public final int collectionsPerTheme;

    public final int picturesPerTheme;

    public final int previewPages;

    /**
     * The arguments run pictures, collections, preview, which is not the field declaration order,
     * and a swapped pair of ints still compiles.
     */
    public AccessPolicy(int picturesPerTheme, int collectionsPerTheme, int previewPages) {
        this.picturesPerTheme = picturesPerTheme;
        this.collectionsPerTheme = collectionsPerTheme;
        this.previewPages = previewPages;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccessPolicy)) {
            return false;
        }
        AccessPolicy accessPolicy = (AccessPolicy) other;
        if (this.picturesPerTheme != accessPolicy.picturesPerTheme) {
            return false;
        }
        return this.collectionsPerTheme == accessPolicy.collectionsPerTheme && this.previewPages == accessPolicy.previewPages;
    }

    @Override
    public final int hashCode() {
        // For the values (1, 2, 3) the hash is (1*31 + 2)*31 + 3 = 1026.
        int hash = Integer.hashCode(this.picturesPerTheme);
        return (((hash * 31) + Integer.hashCode(this.collectionsPerTheme)) * 31) + Integer.hashCode(this.previewPages);
    }

    @Override
    public final String toString() {
        return "AccessPolicy(picturesPerTheme=" + this.picturesPerTheme + ", collectionsPerTheme=" + this.collectionsPerTheme + ", previewPages=" + this.previewPages + ')';
    }
}
