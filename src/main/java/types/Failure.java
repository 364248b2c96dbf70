/*
 * Wraps a caught Throwable as a result value; Results.failureOf gets it back, as the drawing
 * export in GrownUpAction does.
 */
package types;

import java.io.Serializable;

/**
 * The result of a step that threw, standing where its value would be.
 */
public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
