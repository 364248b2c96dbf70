/*
 * Tells a Failure result from a plain value; any other value, null included, counts as success.
 */
package types;

public final class Results {
    private Results() {
    }

    /**
     * The Throwable of a Failure result, or null for any other value.
     */
    public static Throwable failureOf(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
