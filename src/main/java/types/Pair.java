/*
 * An immutable pair of untyped values; callers cast first and second back to what they stored.
 */
package types;

import java.io.Serializable;

/**
 * Two values carried together.
 */
public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
