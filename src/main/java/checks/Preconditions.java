/*
 * Throws IllegalArgumentException for a bad argument or IllegalStateException for a failed check;
 * neither method returns.
 */
package checks;

public final class Preconditions {
    private Preconditions() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failCheck(String message) {
        throw new IllegalStateException(message);
    }
}
