/*
 * Helpers to fail on a property read too early and to compare two values that may be null.
 */
package checks;

public final class Checks {
    private Checks() {
    }

    /**
     * Throws for a property that is read before it was initialized.
     */
    public static void fail(String property) {
        throw new IllegalStateException("lateinit property " + property + " has not been initialized");
    }

    public static boolean equal(Object first, Object second) {
        // Two nulls are equal; otherwise the equals method of first decides.
        return first == null ? second == null : first.equals(second);
    }
}
