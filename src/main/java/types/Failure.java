package types;

/**
 * The result of a step that threw, standing where its value would be.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
