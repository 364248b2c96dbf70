/*
 * Each iterator call asks the factory for a fresh underlying iterator and wraps it, so every pass
 * numbers the items again from 0.
 */
package collections;

import callbacks.Action;

import java.util.Iterator;

/**
 * Pairs every item of the iterator that the factory makes with its position.
 */
public final class IndexedItems implements Iterable<IndexedValue> {
    public final Action iteratorFactory;

    public IndexedItems(Action iteratorFactory) {
        this.iteratorFactory = iteratorFactory;
    }

    @Override
    public Iterator<IndexedValue> iterator() {
        Iterator items = (Iterator) iteratorFactory.perform();
        return new Iterator<IndexedValue>() {
            // The position of the next item, kept per wrapper and raised by one on each next.
            // remove isn't overridden, so it throws UnsupportedOperationException.
            int index;

            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public IndexedValue next() {
                return new IndexedValue(index++, items.next());
            }
        };
    }
}
