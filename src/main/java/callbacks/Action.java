/*
 * A no-argument callback whose perform returns a value; GrownUpAction, IndexedItems and Lazy use
 * it.
 */
package callbacks;

/**
 * A unit of work that returns its result, Unit.INSTANCE when it has none.
 */
public interface Action {
    Object perform();
}
