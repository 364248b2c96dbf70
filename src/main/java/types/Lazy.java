/*
 * Holds an Action and the value it produced, running the action on the first get.
 */
package types;

import callbacks.Action;

/**
 * A value computed by its action on the first get and kept from then on.
 */
public final class Lazy {
    private Action initializer;
    private Object value;

    public Lazy(Action initializer) {
        this.initializer = initializer;
    }

    /**
     * synchronized, so concurrent first calls run the initializer once. Clearing the initializer
     * marks the value as ready, even a null one. If perform throws, the initializer stays and the
     * next get tries again.
     */
    public synchronized Object get() {
        if (initializer != null) {
            value = initializer.perform();
            initializer = null;
        }
        return value;
    }
}
