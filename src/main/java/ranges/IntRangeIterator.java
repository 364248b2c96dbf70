/*
 * Walks first, first + step and onward, and stops after it returns the value equal to last.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator<Integer> {
    public final int last;
    public final int step;
    public boolean hasNext;
    public int next;

    public IntRangeIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        // A range whose first value is already past last, in the step's direction, is empty from
        // the start.
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = first;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        return nextInt();
    }

    public int nextInt() {
        if (!hasNext) {
            // Calling next after the end throws NoSuchElementException.
            throw new NoSuchElementException();
        }
        int value = next;
        // The walk ends on exact equality with last: first 1, last 7 and step 2 yield 1, 3, 5, 7.
        if (value == last) {
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }
}
